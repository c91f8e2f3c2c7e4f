import javax.microedition.lcdui.Graphics;

/**
 * Filled polygons stored as precomputed triangles, each with a bounding box and colour index so
 * off-screen polygons can be skipped.
 */
public final class TriangleMesh {
    private MapView owner;
    /**
     * Node indices of each triangle corner in the owner's node arrays, with room for 1000
     * triangles across all polygons.
     */
    private short[] vertA = new short[1000];
    private short[] vertB = new short[1000];
    private short[] vertC = new short[1000];
    /**
     * Triangles of polygon p run from ta[p] up to, but not including, ta[p+1]. The extra slot
     * holds the end of the last polygon.
     */
    private short[] ta = new short[101];
    /**
     * Four entries per polygon: minX, minY, maxX, maxY.
     */
    private short[] tb = new short[400];
    /**
     * Index into triangleColors, so it must be 0 to 2.
     */
    private byte[] tc = new byte[100];
    private int[] triangleColors = new int[] {10138319, 10932118, 12697277 };
    /**
     * Node indices for the outline; -1 breaks the line.
     */
    public short[] points;
    public int vert = 0, count=0;

   public TriangleMesh(MapView owner) {
        this.owner = owner;
    }

    public final void drawOutline(Graphics g) {
        if(points==null) return;
        int color = 0xA6A5A4;
        g.setColor(color);
            for (int t=1; t<points.length; t++) {
                // A segment is skipped when either end is -1, so -1 separates polylines.
                if(points[t]==-1) continue;
                if(points[t-1]==-1) continue;
                g.drawLine(owner.nodeScreenX(points[t-1]), owner.nodeScreenY(points[t-1]), owner.nodeScreenX(points[t]),owner.nodeScreenY(points[t]));
            }
        }

    // fills the triangles of every polygon whose bounds meet the square of half-size x2 around (x1, y1)
    public final void drawTriangles(int x1, int y1, int x2, Graphics g) {
        int minX = x1 - x2;
        int maxX = x1 + x2;
        int minY = y1 - x2;
        int maxY = y1 + x2;
        for(int t=0; t<vert; t++){
            int temp1 = t<<2;
            short val1 = this.tb[temp1];
            short val2 = this.tb[temp1 + 1];
            short tbVal1 = this.tb[(t << 2) + 2];
            temp1 = this.tb[(t << 2) + 3];
            // Draws only when the polygon's box overlaps the query square. Using min and max makes
            // the test independent of corner order.
            if(Math.max(val1, tbVal1)>=minX && Math.max(val2, temp1)>=minY && Math.min(val1, tbVal1)<=maxX && Math.min(val2, temp1)<=maxY){
                g.setColor(this.triangleColors[tc[t]]);
                int startPoint = ta[t];
                int endPoint=ta[t+1];
            for(int y=startPoint; y<endPoint; y++){
                g.fillTriangle(owner.nodeScreenX(vertA[y]), owner.nodeScreenY(vertA[y]), owner.nodeScreenX(vertB[y]), owner.nodeScreenY(vertB[y]), owner.nodeScreenX(vertC[y]), owner.nodeScreenY(vertC[y]));
            }
        }
      }
        }

    public final void addPolygon(short[] inputVert, byte paint) {
     	// Once 100 polygons are stored, or its n-2 triangles would not fit, a polygon is ignored.
     	if(vert>=tc.length || count+inputVert.length-2>vertA.length) return;

        int i1,i2,i3,i4;
        // Bounding box: i3 and i4 are the X extremes, i1 and i2 the Y extremes. They are stored as
        // short, so coordinates must fit in 16 bits.
        i3=i4=owner.nodeX[inputVert[0]];
        i1=i2=owner.nodeY[inputVert[0]];
        for(int t=1; t<inputVert.length ; t++){
        	i3=Math.min(i3,owner.nodeX[inputVert[t]]);
        	i4=Math.max(i4,owner.nodeX[inputVert[t]]);
        	i1=Math.min(i1,owner.nodeY[inputVert[t]]);
        	i2=Math.max(i2,owner.nodeY[inputVert[t]]);
        }
        tb[vert<<2]=(short)i3;
        tb[(vert<<2)+1]=(short)i1;
        tb[(vert<<2)+2]=(short)i4;
        tb[(vert<<2)+3]=(short)i2;
        tc[vert]=(byte)paint;
        ta[vert++]=(short)count;
        triangulate(inputVert);
        // Written after triangulation, so ta[vert] always equals the total triangle count.
        ta[this.vert]=(short)count;
    }

    // cuts off the leftmost vertex as a triangle, or splits the polygon at the
    // leftmost vertex lying inside that triangle
    private void triangulate(short[] polygon) {
       // Each pass either removes one vertex or splits the polygon, so an n-vertex polygon yields
       // n-2 triangles and the loop ends.
       while(polygon.length>2){
           int leftmost = 0;
           short nextX = owner.nodeX[polygon[0]];
           for(int t=1; t<polygon.length; t++) {
                   if(owner.nodeX[polygon[t]]<nextX){
                           leftmost=t;
                           nextX= owner.nodeX[polygon[t]];
                   }
           }
           int i=leftmost;
           int next=(leftmost+1)%polygon.length;
           // Wraps to the last vertex when the leftmost vertex is first.
           int previous= i<=0 ? polygon.length-1 : i-1;
           int innerIndex = -1;
           boolean innerFound = false;
           // With only three vertices there is nothing else that could lie inside.
           if(polygon.length>3){
                   for(int p=0; p<polygon.length; ++p){
                           if(p!=i && p!=next && p!=previous){
                                   short p0,p1,a0x,a0y,a1x,a1y,a2x,a2y;
                                   a0x=owner.nodeX[polygon[p]];
                                   a0y=owner.nodeY[polygon[p]];
                                   a1x=owner.nodeX[polygon[i]];
                                   a1y=owner.nodeY[polygon[i]];
                                   a2x=owner.nodeX[polygon[next]];
                                   a2y=owner.nodeY[polygon[next]];
                                   p0=owner.nodeX[polygon[previous]];
                                   p1=owner.nodeY[polygon[previous]];

                                   boolean contains = false;
                                   // A cheap bounding box test runs before the three side tests.
                                   if (a0x>=minOf3(a1x,a2x,p0) && a0x<=maxOf3(a1x,a2x,p0) && a0y>=minOf3(a1y,a2y,p1) && a0y<=maxOf3(a1y,a2y,p1)) {
                                       boolean sideA = sameSide(a0x, a0y, a1x, a1y, a2x, a2y, p0, p1);
                                       boolean sideB = sameSide(a0x, a0y, a2x, a2y, a1x, a1y, p0, p1);
                                       boolean sideC = sameSide(a0x, a0y, p0, p1, a1x, a1y, a2x, a2y);
                                       contains = sideA && sideB && sideC;
                                   }

                                   // The leftmost inner vertex is chosen; ties keep the first one
                                   // found.
                                   if (contains && (!innerFound || owner.nodeX[polygon[p]]<owner.nodeX[polygon[innerIndex]])) {
                                       innerIndex = p;
                                       innerFound = true;
                                   }
                           }
                   }
           }
           if(!innerFound){
                   this.vertA[this.count]=polygon[i];
                   this.vertB[this.count]=polygon[next];
                   this.vertC[this.count++]=polygon[previous];
                   short[] rest = new short[polygon.length - 1];
                   int restLength = 0;
                   for(int t =0; t<polygon.length; ++t){
                           if(t!=i){
                                   rest[restLength++] = polygon[t];
                           }
                   }
                   polygon = rest;
                   continue;
           }

              int firstLength;
              if(innerIndex<i){
                      // The first half runs from i forward to innerIndex with wraparound. For
                      // example, with length 8, i=6 and innerIndex=2, the length is 8-6+2+1=5,
                      // giving 6,7,0,1,2.
                      firstLength=polygon.length-i+innerIndex+1;
              }
              else{
                      firstLength=innerIndex-i+1;
              }

              // Both halves share the diagonal's two ends, so their lengths add up to n+2. In the
              // example this gives 8-5+2=5, which is 2,3,4,5,6.
              int secondLength = polygon.length-firstLength+2;
              short[] first = new short[firstLength];
              short[] second = new short[secondLength];

              int t;
              for(t=0; t<firstLength;++t){
                      first[t]=polygon[(i+t)%polygon.length];
              }

              for(t=0; t<secondLength; ++t){
                      second[t] = polygon[(innerIndex + t) % polygon.length];
              }

              short[][] halves = new short[2][];
              halves[0] = first;
              halves[1] = second;
              // The first half is handled by recursion; the second continues in this loop.
              triangulate(halves[0]);
              polygon = halves[1];
       }
      }

    private static boolean sameSide(int p1x, int p1y, int p2x, int p2y, int lx, int ly, int rx, int ry) {
	   // Cross products of each point against the line from l to r. A zero counts as the same
	   // side, so points on an edge count as inside.
	   final long insideDet = (p1x - lx) * (ry - ly) - (rx - lx) * (p1y - ly);
	   final long outsideDet = (p2x - lx) * (ry - ly) - (rx - lx) * (p2y - ly);

	   return (insideDet * outsideDet >= 0);
    }

    private static int minOf3(int x1, int x2, int x3) {
       return (x1<x2)?(x1<x3?x1:x3):(x2<x3?x2:x3);
    }

    private static int maxOf3(int x1,int x2,int x3){
       return (x1>x2)?(x1>x3?x1:x3):(x2>x3?x2:x3);
    }
}
