/*
 * Stores up to 100 polygons, each given as indices into the owner's nodeX/nodeY arrays. It
 * triangulates each polygon into shared arrays of up to 1000 triangles and keeps a bounding box
 * and colour index for every polygon. drawTriangles fills only the polygons whose box overlaps a
 * view square. drawOutline draws a polyline through outlineNodes, where -1 breaks the line. The
 * node coordinates must be in place before addPolygon, because bounds and triangulation read them
 * at that time.
 */
import javax.microedition.lcdui.Graphics;

public final class TriangleMesh {
    private MapView owner;
    /**
     * At index k, the three arrays hold the node indices of triangle k; each polygon's triangles
     * sit next to each other.
     */
    private short[] vertA = new short[1000];
    private short[] vertB = new short[1000];
    private short[] vertC = new short[1000];
    /**
     * Triangles of polygon p run from firstTriangle[p] up to, but not including, firstTriangle[p+1]. The extra slot
     * holds the end of the last polygon.
     */
    private short[] firstTriangle = new short[101];
    /**
     * Four shorts per polygon, starting at p*4: lowX, lowY, highX, highY.
     */
    private short[] polygonBounds = new short[400];
    /**
     * Each entry selects one of the three triangleColors, so it must be 0, 1 or 2.
     */
    private byte[] polygonColors = new byte[100];
    private int[] triangleColors = new int[] {10138319, 10932118, 12697277 };
    /**
     * Node indices joined in order, where -1 breaks the line: {3,4,-1,7,8} draws 3–4 and 7–8 but
     * nothing across the break.
     */
    public short[] outlineNodes;
    public int polygonTotal = 0, triangleCount=0;

   public TriangleMesh(MapView owner) {
        this.owner = owner;
    }

    public final void drawOutline(Graphics g) {
        if(outlineNodes==null) return;
        g.setColor(0xA6A5A4);
            for (int t=1; t<outlineNodes.length; t++) {
                if(outlineNodes[t]==-1) continue;
                if(outlineNodes[t-1]==-1) continue;
                g.drawLine(owner.nodeScreenX(outlineNodes[t-1]), owner.nodeScreenY(outlineNodes[t-1]), owner.nodeScreenX(outlineNodes[t]),owner.nodeScreenY(outlineNodes[t]));
            }
        }

    // fills the triangles of every polygon whose bounds meet the square of half-size halfSize around (viewX, viewY)
    public final void drawTriangles(int viewX, int viewY, int halfSize, Graphics g) {
        // Example: viewX 100 with halfSize 50 tests polygons against the x range 50..150.
        int minX = viewX - halfSize;
        int maxX = viewX + halfSize;
        int minY = viewY - halfSize;
        int maxY = viewY + halfSize;
        for(int t=0; t<polygonTotal; t++){
            int base = t<<2;
            short boxX1 = polygonBounds[base];
            short boxY1 = polygonBounds[base + 1];
            short boxX2 = polygonBounds[base + 2];
            short boxY2 = polygonBounds[base + 3];
            // The boxes overlap when each far edge reaches the square's near edge; a box spanning
            // x 10..40 is skipped for the range 50..150 because 40 < 50.
            if(Math.max(boxX1, boxX2)>=minX && Math.max(boxY1, boxY2)>=minY && Math.min(boxX1, boxX2)<=maxX && Math.min(boxY1, boxY2)<=maxY){
                g.setColor(triangleColors[polygonColors[t]]);
                // This range is valid because addPolygon always writes the end of polygon t into
                // firstTriangle[t+1].
                int startPoint = firstTriangle[t];
                int endPoint=firstTriangle[t+1];
            for(int y=startPoint; y<endPoint; y++){
                g.fillTriangle(owner.nodeScreenX(vertA[y]), owner.nodeScreenY(vertA[y]), owner.nodeScreenX(vertB[y]), owner.nodeScreenY(vertB[y]), owner.nodeScreenX(vertC[y]), owner.nodeScreenY(vertC[y]));
            }
        }
      }
        }

    public final void addPolygon(short[] vertices, byte colorIndex) {
     	// Once 100 polygons are stored, or its n-2 triangles would not fit, a polygon is ignored.
     	if(polygonTotal>=polygonColors.length || triangleCount+vertices.length-2>vertA.length) return;

        int lowY,highY,lowX,highX;
        // Bounding box: lowX and highX are the X extremes, lowY and highY the Y extremes. They are stored as
        // short, so coordinates must fit in 16 bits.
        lowX=highX=owner.nodeX[vertices[0]];
        lowY=highY=owner.nodeY[vertices[0]];
        for(int t=1; t<vertices.length ; t++){
        	lowX=Math.min(lowX,owner.nodeX[vertices[t]]);
        	highX=Math.max(highX,owner.nodeX[vertices[t]]);
        	lowY=Math.min(lowY,owner.nodeY[vertices[t]]);
        	highY=Math.max(highY,owner.nodeY[vertices[t]]);
        }
        polygonBounds[polygonTotal<<2]=(short)lowX;
        polygonBounds[(polygonTotal<<2)+1]=(short)lowY;
        polygonBounds[(polygonTotal<<2)+2]=(short)highX;
        polygonBounds[(polygonTotal<<2)+3]=(short)highY;
        polygonColors[polygonTotal]=colorIndex;
        firstTriangle[polygonTotal++]=(short)triangleCount;
        // A polygon of n vertices always yields n-2 triangles: cutting an ear removes one vertex
        // for one triangle, and a split into k and n-k+2 vertices gives k-2 plus n-k. This makes
        // the capacity check above exact.
        triangulate(vertices);
        // Written after triangulation, so firstTriangle[polygonTotal] always equals the total triangle count.
        firstTriangle[polygonTotal]=(short)triangleCount;
    }

    // cuts off the leftmost vertex as a triangle, or splits the polygon at the
    // leftmost vertex lying inside that triangle
    private void triangulate(short[] polygon) {
       // Each pass either cuts one ear or splits the polygon into two; the loop ends when the
       // remaining piece has fewer than three vertices.
       while(polygon.length>2){
           // For a simple polygon the leftmost vertex is convex, so the triangle (previous,
           // corner, next) lies inside the corner; on ties, the first such vertex is kept.
           int leftmost = 0;
           short leftmostX = owner.nodeX[polygon[0]];
           for(int t=1; t<polygon.length; t++) {
                   if(owner.nodeX[polygon[t]]<leftmostX){
                           leftmost=t;
                           leftmostX= owner.nodeX[polygon[t]];
                   }
           }
           int i=leftmost;
           int next=(leftmost+1)%polygon.length;
           // Wraps to the last index when the corner is vertex 0.
           int previous= i<=0 ? polygon.length-1 : i-1;
           int innerIndex = -1;
           boolean innerFound = false;
           // A triangle has no other vertices to test, so it is always cut as an ear.
           if(polygon.length>3){
                   for(int p=0; p<polygon.length; ++p){
                           if(p!=i && p!=next && p!=previous){
                                   short prevX,prevY,pX,pY,cornerX,cornerY,nextX,nextY;
                                   pX=owner.nodeX[polygon[p]];
                                   pY=owner.nodeY[polygon[p]];
                                   cornerX=owner.nodeX[polygon[i]];
                                   cornerY=owner.nodeY[polygon[i]];
                                   nextX=owner.nodeX[polygon[next]];
                                   nextY=owner.nodeY[polygon[next]];
                                   prevX=owner.nodeX[polygon[previous]];
                                   prevY=owner.nodeY[polygon[previous]];

                                   boolean contains = false;
                                   // The cheap bounding-box test runs first, and the three side
                                   // tests run only for points inside it.
                                   if (pX>=minOf3(cornerX,nextX,prevX) && pX<=maxOf3(cornerX,nextX,prevX) && pY>=minOf3(cornerY,nextY,prevY) && pY<=maxOf3(cornerY,nextY,prevY)) {
                                       // Each test asks whether p lies on the same side of one
                                       // edge as the triangle's opposite corner; all three true
                                       // means p is inside the triangle or on its boundary.
                                       boolean sideA = sameSide(pX, pY, cornerX, cornerY, nextX, nextY, prevX, prevY);
                                       boolean sideB = sameSide(pX, pY, nextX, nextY, cornerX, cornerY, prevX, prevY);
                                       boolean sideC = sameSide(pX, pY, prevX, prevY, cornerX, cornerY, nextX, nextY);
                                       contains = sideA && sideB && sideC;
                                   }

                                   // When several vertices lie inside, the one with the smallest x
                                   // is chosen as the end of the splitting diagonal.
                                   if (contains && (!innerFound || owner.nodeX[polygon[p]]<owner.nodeX[polygon[innerIndex]])) {
                                       innerIndex = p;
                                       innerFound = true;
                                   }
                           }
                   }
           }
           // No vertex lies inside, so the corner triangle is an ear: it is emitted and the corner
           // removed. A square 0,1,2,3 with corner 0 gives triangle (0,1,3) and leaves {1,2,3}.
           if(!innerFound){
                   vertA[triangleCount]=polygon[i];
                   vertB[triangleCount]=polygon[next];
                   vertC[triangleCount++]=polygon[previous];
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
              // firstLength counts the vertices from i forward to innerIndex inclusive, wrapping
              // past the end: for n=6, i=4 and innerIndex=1 it is 6-4+1+1 = 4, giving 4,5,0,1.
              if(innerIndex<i){
                      firstLength=polygon.length-i+innerIndex+1;
              }
              else{
                      firstLength=innerIndex-i+1;
              }

              // The second piece runs from innerIndex forward back to i, so both pieces contain
              // the diagonal's two ends; in the example above it is 1,2,3,4.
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

              // The first piece is handled by recursion, while the second replaces polygon and
              // continues in this loop.
              triangulate(first);
              polygon = second;
       }
      }

    private static boolean sameSide(int p1x, int p1y, int p2x, int p2y, int lx, int ly, int rx, int ry) {
	   // Each value is the cross product of the edge l→r with the vector from l to the point, and
	   // its sign tells which side of that line the point lies on.
	   final long insideDet = (p1x - lx) * (ry - ly) - (rx - lx) * (p1y - ly);
	   final long outsideDet = (p2x - lx) * (ry - ly) - (rx - lx) * (p2y - ly);

	   // A zero product counts as the same side, so a point lying on an edge is treated as
	   // contained.
	   return (insideDet * outsideDet >= 0);
    }

    private static int minOf3(int x1, int x2, int x3) {
       return (x1<x2)?(x1<x3?x1:x3):(x2<x3?x2:x3);
    }

    private static int maxOf3(int x1,int x2,int x3){
       return (x1>x2)?(x1>x3?x1:x3):(x2>x3?x2:x3);
    }
}
