/*
 * Holds a road map as segments between numbered nodes, draws it, and finds routes on it. allocate
 * sizes the segment and label arrays once segmentCount and labelCount are set; the loader then
 * fills them. Each frame, selectAndDraw picks the segments near the view centre into
 * visibleSegments and draws them flat, or in perspective while view.panning is set, with labels,
 * one-way arrows, the route and the selected street. selectAt or findNearestSegment records a
 * touched segment in nearestIndex; setStartNode and setEndNode copy it into startIndex or
 * endIndex. Once both are set, a new thread runs run(), which finds the shortest path over lazily
 * built adjacency lists and fills the route list screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;

/**
 * Handles data of the map
 * Find path, draw map...
 */
public final class Settings implements Runnable {

    // Encoded map data
    public short[] startNodes; // List of start point
    /**
     * startNodes[s] and endNodes[s] are indices into view.nodeX and view.nodeY for segment s.
     */
    public short[] endNodes; // List of end point
    /**
     * Bits 0-1 hold the road type, which indexes segmentWidths; type 3 is drawn yellow on top.
     * Bits 2-3 hold the direction: 0 means both ways, 1 means start to end only, 2 means end to
     * start only.
     */
    public byte[] segmentFlags; // Segment information
    public short segmentCount; // Number of segment
    // Label list (street names)
    public String[] labels;
    /**
     * Label k owns segments labelOffsets[k] up to, but not including, labelOffsets[k + 1]. The
     * offsets must ascend for labelOfSegment's binary search.
     */
    public short[] labelOffsets; // Index of the first segment per label
    public short labelCount; // Number of label
    // Search
    public short[] pathNodes;
    /**
     * stepSegments[step] is the segment used for path step step; it is filled by fillRouteList.
     */
    public short[] stepSegments;
    /**
     * Number of nodes in pathNodes before its -1 terminator. A value of 0 with non-null pathNodes
     * means a straight line from the start point to the end point.
     */
    public int pathLength;
    /**
     * Text appended to only when start and end lie on the same segment.
     */
    public String routeText;

    /**
     * Midpoint of the segment last picked by selectAt or findNearestSegment, in map units.
     */
    public short foundX;
    public short foundY;

    /**
     * Drawing width per road type for the current zoom, replaced by rescale; a width of 0
     * hides that type.
     */
    private int[] segmentWidths = new int[4];
    /**
     * Label index highlighted by drawSelectedStreet, or -1 for none; set by selectByName.
     */
    public int selectedIndex = -1; // Current selected label
    /**
     * One flag per text row of height rowHeight, so two labels never share a row; the array is
     * cleared before each label pass.
     */
    private boolean[] labelOccupied; // Rows of the view that already hold a label

    /**
     * When false, selectAndDraw skips the one-way arrows.
     */
    public static boolean showArrows = true;
    public static int renderMode = 1; // 1: labels at segment middles; 2: labels along streets

    // Pointer of map view
    private MapView view;

    // Adjacency lists used by the route search
    private short[] adjNodes;
    /**
     * Compressed adjacency: the outgoing edges of node n sit at positions adjOffsets[n] up to
     * adjOffsets[n + 1] in adjNodes and adjCosts.
     */
    private short[] adjOffsets;
    /**
     * Travel cost of each adjacency edge; built once and kept until reset nulls adjNodes.
     */
    private short[] adjCosts;

    /**
     * Closest point on the picked segment to the touch point, read from ResourceLoader.nearestX and
     * ResourceLoader.nearestY; it becomes the exact start or end point.
     */
    private short snapX;
    private short snapY;
    /**
     * Segment picked by the last touch, or -1 when the last selectAt found nothing.
     */
    public short nearestIndex;

    /**
     * Field initializers run before this body, so rowHeight already holds the font height here.
     * labelOccupied gets viewHeight / rowHeight + 1 rows so that a label at the bottom edge still
     * has a slot; for example, 320 / 16 + 1 gives 21 rows, and midY - offsetY = 320 maps to row
     * 20.
     */
    public Settings(MapView view) {
        this.view = view;

        // init image source
        fromImage = ResourceLoader.loadImage("/from.png");
        toImage = ResourceLoader.loadImage("/to.png");
        // init label status
        labelOccupied = new boolean[view.viewHeight / rowHeight + 1];
    }

    /**
     * Requires segmentCount and labelCount to be set first. labelOffsets gets one extra entry so
     * that labelOffsets[k + 1] closes the range of the last label.
     */
    public final void allocate() {
        // allocate memory
        startNodes = new short[segmentCount];
        endNodes = new short[segmentCount];
        segmentFlags = new byte[segmentCount];
        labels = new String[labelCount];
        labelOffsets = new short[labelCount + 1];
        visibleSegments = new short[segmentCount];
    }

    /**
     * Select visible segments in view
     */
    private void selectSegments(int queryX, int queryY, int queryRadius) {
        // Reselects only when the centre has moved more than 20 map units on an axis since the
        // last selection, or the view is marked dirty. Otherwise the previous visibleSegments and
        // visibleCount stay in use.
        if (Math.abs(lastX - queryX) > 20 || Math.abs(lastY - queryY) > 20 || view.dirty) {
            // The query box is a square of half-side queryRadius around (queryX, queryY).
            int minX = queryX - queryRadius;
            int maxX = queryX + queryRadius;
            int minY = queryY - queryRadius;
            int maxY = queryY + queryRadius;
            lastX = queryX; lastY = queryY;
            visibleCount = 0;
            // Every segment is scanned; the result is written into visibleSegments in segment
            // order.
            for (short seg = 0; seg < segmentCount; seg++) {
                // Skip segments with no width at this zoom
                if (segmentWidths[segmentFlags[seg] & 3] > 0) {
                    short x1 = view.nodeX[startNodes[seg]], y1 = view.nodeY[startNodes[seg]];
                    short x2 = view.nodeX[endNodes[seg]];
                    short y2 = view.nodeY[endNodes[seg]];
                    // This is a bounding-box overlap test, so a long segment that crosses the box
                    // with both ends outside still counts. Example: with centre (100,100) and
                    // radius 50 the box is [50,150]; a segment from (40,60) to (55,200) has max x
                    // 55 ≥ 50, max y 200 ≥ 50, min x 40 ≤ 150 and min y 60 ≤ 150, so it is kept.
                    if (Math.max(x1, x2) >= minX
                        && Math.max(y1, y2) >= minY
                        && Math.min(x1, x2) <= maxX
                        && Math.min(y1, y2) <= maxY)
                            {
                        visibleSegments[visibleCount++] = seg;
                    }
                }
            }
            ResourceLoader.log("draw line:" + visibleCount);
        }

    }

    // Label text without the part in parentheses
    private String labelOf(int k) {
        // Cuts the label at its first '(', keeping any space before it: "A (B)" becomes "A ". A
        // label without '(' is returned whole.
        int paren;
        if ((paren = labels[k].indexOf('(')) > -1) {
            return labels[k].substring(0, paren);
        }
        else return labels[k];
    }

    // Select & draw segments & labels in view
    public final void selectAndDraw(int x, int y, int mapRadius, Graphics g) {
        // The timestamps feed only the log lines.
        long selectStart = System.currentTimeMillis(), drawTime;

        // While panning, the whole scene is drawn in perspective
        if (view.panning) {
            // Perspective mode selects with twice the radius and then hands everything to
            // drawScene, so arrows and flat labels are skipped while panning.
            selectSegments(x, y, mapRadius << 1);
            ResourceLoader.log("select line: " + (System.currentTimeMillis() - selectStart) + " ms");
            drawTime = System.currentTimeMillis();
            drawScene(g);
            return;
        }

        // default render mode
        // select visible segments
        selectSegments(x, y, mapRadius);
        // The flat path draws roads first, then the route and the selected street over them, then
        // labels, then arrows, each layer on top of the last.
        ResourceLoader.log("select line: " + (System.currentTimeMillis() - selectStart) + " ms");
        drawTime = System.currentTimeMillis();
        // drawLines works only from visibleSegments, so the selection must come first.
        drawLines(g);
        ResourceLoader.log("draw line: " + (System.currentTimeMillis() - drawTime) + " ms");

        // Draw route line & selected street
        if (pathNodes != null) {drawRouteLine(g);}
        // Drawn after the roads so that the pink highlight stays visible.
        drawSelectedStreet(g);
        // draw labels
        if (view.loadState == 2) {
            // Labels are drawn only when view.loadState is 2.
            int count, i;
            // Mode 2 first collects distinct labels, up to the 20 slots of labelIndexBuf, then
            // draws each one along its whole street.
            if (renderMode == 2) {
                // collect labels to draw
                for (count = 0, i = 0; i < visibleCount; i++) {
                    // Segment width at the current zoom, used to decide whether the name fits.
                    int width = segmentWidths[segmentFlags[visibleSegments[i]] & 3];
                    short label;
                    // The last label index is never drawn.
                    if ((label = labelOfSegment(visibleSegments[i])) != labelCount - 1) {
                        // Wide roads (width 10 or more) always qualify; narrower roads of width 2
                        // or more qualify only with a name shorter than 5 characters.
                        if (width >= 10 || (width >= 2 && this.labels[label].length() < 5)) {
                            // count grows only when ResourceLoader.addUnique returns true, so a street seen
                            // on many visible segments takes one slot.
                            if (ResourceLoader.addUnique(label, labelIndexBuf, count)) {
                                count++;
                            }
                            // Test maximum labels
                            if (count >= labelIndexBuf.length) {
                                // Stops once every slot of labelIndexBuf is used.
                                break;
                            }
                        }
                    }
                }
                ResourceLoader.prepareLabels();
                // draw all labels
                for (i = 0; i < count; i++) {
                    drawLabel(labelIndexBuf[i], g);
                }
            }
            // Mode 1 writes each name once at the midpoint of one of its visible segments.
            if (renderMode == 1) {
                // Draw label on middle of segments
                // first clear labels
                for (count = 0, i = 0; i < labelOccupied.length; i++) {
                    // Row flags are reset every frame, since the labels move with the view.
                    labelOccupied[i] = false;
                }
                g.setFont(ResourceLoader.labelFont);
                // Draw visible labels
                for (i = 0; i < visibleCount; i++) {
                    int width = segmentWidths[segmentFlags[visibleSegments[i]] & 3];
                    short label;
                    if ((label = labelOfSegment(visibleSegments[i])) != labelCount - 1) {
                        if (width >= 2) {
                            int x1, y1, x2, y2, midX, midY;
                            // Screen coordinates are used here, unlike the map units used in
                            // selectSegments.
                            x1 = view.nodeScreenX(startNodes[visibleSegments[i]]);
                            y1 = view.nodeScreenY(startNodes[visibleSegments[i]]);
                            x2 = view.nodeScreenX(endNodes[visibleSegments[i]]);
                            y2 = view.nodeScreenY(endNodes[visibleSegments[i]]);
                            // check mid point
                            midX = (x1 + x2) >> 1;
                            // For example, ends at (10,20) and (30,41) give the midpoint (20,30).
                            midY = (y1 + y2) >> 1;
                            String labelText = labelOf(label);
                            // the label must fit inside the view and its row must be free
                            if (midY >= view.offsetY
                                && midY <= view.offsetY + view.viewHeight
                                 && (midX >= view.offsetX
                                && midX + ResourceLoader.labelFont.stringWidth(labelText) <= view.offsetX + view.viewWidth
                                && !labelOccupied[(midY - view.offsetY) / rowHeight]
                                && ResourceLoader.segmentSize(x1, y1, x2, y2) > 400
                                && ResourceLoader.addUnique(label, labelIndexBuf, count))) {

                                // A label is drawn only if its midpoint row is inside the view,
                                // the text fits to the right edge, its row is free, the segment
                                // size is over 400 and the name is not yet drawn. The red 4-pixel
                                // square marks the anchor just left of the text.
                                g.setColor(0xff0000);
                                g.fillRect(midX - 4, midY, 4, 4);
                                g.setColor(0x555555);
                                g.drawString(labelText, midX, midY, 0);

                                // Test maximum labels & mark the row as used
                                if (++count >= 10) {
                                    // At most 10 labels are drawn per frame in this mode; the
                                    // tenth breaks out before its row is marked.
                                    break;
                                }
                                // Row index example: with offsetY 0 and rowHeight 16, midY 37
                                // marks row 2.
                                labelOccupied[(midY - view.offsetY) / rowHeight] = true;
                            }
                        }
                    }
                }
            }
        }
        // Arrow direction comes from flag bits 2-3. Value 1 points from the start node to the end
        // node; any other nonzero value points from the end node back to the start node.
        if (showArrows) {
             // paint arrows for one way streets
        for (int n = 0; n < visibleCount; n++) {
            int i = (segmentFlags[visibleSegments[n]] >> 2) & 3;
            if (i != 0) {
                short from, to;
                if (i == 1) {
                    from = startNodes[visibleSegments[n]];
                    to = endNodes[visibleSegments[n]];
                } else {
                    from = endNodes[visibleSegments[n]];
                    to = startNodes[visibleSegments[n]];
                }
                ResourceLoader.drawArrow(view.nodeScreenX(from), view.nodeScreenY(from), view.nodeScreenX(to),
                        view.nodeScreenY(to), g);
            }
        }
    }
    }

    // Point buffers for drawing a label along a street
    private short[] drawXs = new short[ResourceLoader.pointBufferSize];
    /**
     * Shared scratch buffers reused by every drawLabel call; a run never holds more than
     * ResourceLoader.pointBufferSize points.
     */
    private short[] drawYs = new short[ResourceLoader.pointBufferSize];
    /**
     * Node id of each buffered point, used to test whether the next segment continues the run.
     */
    private short[] drawIds = new short[ResourceLoader.pointBufferSize];
    // Draw label along the segments of a street
    private void drawLabel(int k, Graphics g) {
        // check length of label
        if(labels[k].length()==0) return;
        // runLength counts the points buffered in the current run. curr and prev hold the
        // horizontal direction of the current and previous segment.
        int runLength = 0;
        int curr = 0, prev = 0;
        // label name without the part in parentheses
        String labelText = labelOf(k);
        // The length test below uses the formatted text, not the raw label.
        labelText = ResourceLoader.formatLabel(labelText);

        // segment range of this label
        int offStart = labelOffsets[k], offEnd = labelOffsets[k + 1];
        // Short names ignore direction and split runs only where segments stop joining.
        if (labelText.length() < 4) {

            // The segments of one label are contiguous in storage, so the polyline is built by
            // walking its range in order.
            for (int seg = offStart; seg < offEnd; seg++) {
                short startNode = startNodes[seg], endNode = endNodes[seg];
                // The first segment opens the run with its start node.
                if (runLength == 0) {
                    drawXs[0] = (short) view.nodeScreenX(startNode);
                    drawYs[0] = (short) view.nodeScreenY(startNode);
                    drawIds[0] = startNode;
                    runLength = 1;
                } else {
                    // A segment that does not start where the last one ended flushes the current
                    // run and begins a new one.
                    if (drawIds[runLength - 1] != startNode) {
                        ResourceLoader.drawShortLabel(labelText, drawXs, drawYs, runLength, g);
                        drawXs[0] = (short) view.nodeScreenX(startNode);
                        drawYs[0] = (short) view.nodeScreenY(startNode);
                        drawIds[0] = startNode;
                        runLength = 1;
                    }
                }
                drawXs[runLength] = (short) view.nodeScreenX(endNode);
                drawYs[runLength] = (short) view.nodeScreenY(endNode);
                drawIds[runLength] = endNode;
                runLength++;

                // A full buffer ends the walk; the rest of the street gets no label.
                if (runLength == drawXs.length) {
                    break;
                }
            }
            // Flushes the last run; it always holds at least the first segment's two points when
            // the range is non-empty.
            ResourceLoader.drawShortLabel(labelText, drawXs, drawYs, runLength, g);
        } else {
            // Long names also split runs where the horizontal direction flips, so each run can be
            // turned to read left to right.
            for (int seg = offStart; seg < offEnd; seg++) {
                short startNode = startNodes[seg], endNode = endNodes[seg];
                // 1 when the segment runs right to left
                curr = (view.nodeScreenX(startNode) > view.nodeScreenX(endNode) ? 1 : 0);
                // The first segment opens the run without comparing directions.
                if (runLength == 0) {
                    drawXs[0] = (short) view.nodeScreenX(startNode);
                    drawYs[0] = (short) view.nodeScreenY(startNode);
                    drawIds[0] = startNode;
                    runLength = 1;
                } else {
                    // Breaks on a gap or on a change between leftward and rightward travel.
                    if (drawIds[runLength - 1] != startNode || curr != prev) {
                        // A run that went right to left is reversed before drawing so the text is
                        // not upside down.
                        if (prev != 0) {
                            ResourceLoader.reverse(drawXs, runLength); ResourceLoader.reverse(drawYs, runLength);
                        }
                        ResourceLoader.drawLongLabel(labelText, drawXs, drawYs, runLength, g);
                        drawXs[0] = (short) view.nodeScreenX(startNode);
                        drawYs[0] = (short) view.nodeScreenY(startNode);
                        drawIds[0] = startNode;
                        runLength = 1;
                    }
                }
                drawXs[runLength] = (short) view.nodeScreenX(endNode);
                drawYs[runLength] = (short) view.nodeScreenY(endNode);
                drawIds[runLength] = endNode;
                prev = curr;
                runLength++;

                if (runLength == drawXs.length) {
                    break;
                }
            }
            // The final run is reversed by the direction of the last segment walked.
            if (curr != 0) {
                ResourceLoader.reverse(drawXs, runLength);
                ResourceLoader.reverse(drawYs, runLength);
            }
            ResourceLoader.drawLongLabel(labelText, drawXs, drawYs, runLength, g);
        }
    }

    // Highlight the segments of the selected street
    private void drawSelectedStreet(Graphics g) {
        // Draws only when selectedIndex is at least 0; it walks the same offset range used by
        // drawLabel.
        int seg;
        if (this.selectedIndex > -1) {
            for (seg = this.labelOffsets[this.selectedIndex]; seg < this.labelOffsets[this.selectedIndex + 1]; ++seg)
            {
                short startNode = this.startNodes[seg];
                short endNode = this.endNodes[seg];
                int x1 = this.view.nodeScreenX(startNode);
                int y1 = this.view.nodeScreenY(startNode);
                int x2 = this.view.nodeScreenX(endNode);
                int y2 = this.view.nodeScreenY(endNode);
                g.setColor(0xffcccc);
                // The selected street is drawn 4 pixels wide, whatever its zoom width.
                ResourceLoader.drawThickLine(x1, y1, x2, y2, 4, g);
            }
        }
    }

    // Draw segment in perspective, clipped at y = 250
    private void drawSegment(int xa, int ya, int xb, int yb, int width, Graphics g) {
          // Coordinates arrive relative to view.pixelX and view.pixelY. A segment entirely below y
          // = 250 is dropped; one end past it is moved along the line to y = 250.
          if (ya > 250) {
            if (yb > 250) return;
            // Example: a = (0,300) and b = (100,200) give xa = 0 + 100 × (250 − 300) / (200 − 300)
            // = 50, so a becomes (50,250).
            xa = xa + (xb - xa) * (250 - ya) / (yb - ya); ya = 250;
        }
        if (yb > 250) {
            xb = xb + (xa - xb) * (250 - yb) / (ya - yb); yb = 250;
        }

        // Clipping runs before this check, but a zero width still draws nothing.
        if (width <= 0) return;
        try {
            // Width 1 is a plain projected line; wider roads become a projected quadrilateral.
            if (width == 1) {
                g.drawLine(this.view.perspectiveScale(xa, ya), this.view.perspectiveOffset(ya), this.view.perspectiveScale(xb, yb), this.view.perspectiveOffset(yb));
            } else {
                int len;
                // A zero length would divide by zero below, so such a segment is skipped.
                if ((len = ResourceLoader.length(xa, ya, xb, yb)) <= 0) {
                    return;
                }

                // (hw, hh) is the perpendicular scaled to width / len. For a = (0,0), b = (0,100),
                // width 4 and a length of 100, hw = 4 and hh = 0, giving an edge from x −2 to x 2.
                int hw = (yb - ya) * width / len;
                int hh = (xb - xa) * width / len;
                // The corners sit half a width to each side of both ends before projection.
                int ax = xa - hw / 2;
                int ay = ya + hh / 2;
                int bx = xb - hw / 2;
                int by = yb + hh / 2;
                int p1x = this.view.perspectiveScale(ax, ay);
                int p1y = this.view.perspectiveOffset(ay);
                int p2x = this.view.perspectiveScale(ax + hw, ay - hh);
                int p2y = this.view.perspectiveOffset(ay - hh);
                int p3x = this.view.perspectiveScale(bx, by);
                int p3y = this.view.perspectiveOffset(by);
                int p4x = this.view.perspectiveScale(bx + hw, by - hh);
                int p4y = this.view.perspectiveOffset(by - hh);
                // Two triangles sharing the p2–p3 diagonal fill the quad.
                g.fillTriangle(p1x, p1y, p2x, p2y, p3x, p3y);
                g.fillTriangle(p2x, p2y, p3x, p3y, p4x, p4y);
                return;
            }
        } catch (Exception ex) {
        }
    }

    // Draw map in perspective
    private void drawScene(Graphics g) {
        // Same layering as the flat path, but every point goes through the view's perspective
        // projection, and labels are placed in coordinates centred on the view.
        int i;
        int width;
        g.setColor(0xffffff);

        // Draw road
        for (i = 0; i < visibleCount; i++) {
            short seg = this.visibleSegments[i];
            // Type 3 roads are held back for the second pass so they end up on top.
            if ((width = this.segmentWidths[this.segmentFlags[seg] & 3]) > 0 && (this.segmentFlags[seg] & 3) != 3) {
                short startNode = this.startNodes[seg];
                short endNode = this.endNodes[seg];

                // Subtracting pixelX and pixelY gives the coordinates drawSegment expects.
                this.drawSegment(this.view.nodeScreenX(startNode) - this.view.pixelX, this.view.nodeScreenY(startNode) - this.view.pixelY, this.view.nodeScreenX(endNode) - this.view.pixelX, this.view.nodeScreenY(endNode) - this.view.pixelY, width, g);
            }
        }

        // Main streets are drawn last, on top
        g.setColor(0xfffa72);
        // The second pass draws only type 3 roads, in yellow.
        for (i = 0; i < visibleCount; i++) {
            short seg = this.visibleSegments[i];
            if ((width = this.segmentWidths[this.segmentFlags[seg] & 3]) > 0 && (this.segmentFlags[seg] & 3) == 3) {
                short startNode = this.startNodes[seg];
                short endNode = this.endNodes[seg];
                this.drawSegment(this.view.nodeScreenX(startNode) - this.view.pixelX, this.view.nodeScreenY(startNode) - this.view.pixelY, this.view.nodeScreenX(endNode) - this.view.pixelX, this.view.nodeScreenY(endNode) - this.view.pixelY, width, g);
            }
        }

        // Draw route line
        if (pathNodes != null) {
            // Route points are shifted by the view's centre, unlike the roads above.
            int centerX = this.view.offsetX + this.view.viewWidth / 2;
            int centerY = this.view.offsetY + this.view.viewHeight / 2;
            g.setColor(0xffaaaa);
            if (this.pathLength != 0) {
                // pathNodes runs from the target back to the source, so the first piece joins the
                // end point to pathNodes[0].
                this.drawSegment(this.view.nodeScreenX(this.pathNodes[0]) - centerX, this.view.nodeScreenY(this.pathNodes[0]) - centerY, this.view.screenX(this.endX, this.endY) - centerX, this.view.screenY(this.endX, this.endY) - centerY, 4, g);

                int n;
                // Stops at pathLength or at the -1 terminator, whichever comes first.
                for (n = 1; n < this.pathLength && this.pathNodes[n] > -1; ++n) {
                    this.drawSegment(this.view.nodeScreenX(this.pathNodes[n]) - centerX, this.view.nodeScreenY(this.pathNodes[n]) - centerY, this.view.nodeScreenX(this.pathNodes[n - 1]) - centerX, this.view.nodeScreenY(this.pathNodes[n - 1]) - centerY, 4, g);
                }

                // Closes the route from the start point to the last node, which is the one nearest
                // the source.
                this.drawSegment(this.view.screenX(this.startX, this.startY) - centerX, this.view.screenY(this.startX, this.startY) - centerY, this.view.nodeScreenX(this.pathNodes[n - 1]) - centerX, this.view.nodeScreenY(this.pathNodes[n - 1]) - centerY, 4, g);
            } else {
                // pathLength 0 means start and end share a segment, so the route is one straight
                // piece.
                this.drawSegment(this.view.screenX(this.startX, this.startY) - centerX, this.view.screenY(this.startX, this.startY) - centerY, this.view.screenX(this.endX, this.endY) - centerX, this.view.screenY(this.endX, this.endY) - centerY, 4, g);
            }
        }

        // Draw labels
        int count = 0;
        // Label rows are cleared, then filled as in flat mode 1, but with a limit of
        // labelIndexBuf.length labels.
        g.setFont(ResourceLoader.labelFont);

        for (i = 0; i < labelOccupied.length; i++) {
            labelOccupied[i] = false;
        }
        for (i = 0; i < visibleCount; i++) {
            width = this.segmentWidths[this.segmentFlags[this.visibleSegments[i]] & 3];
            short label;
            // The last label index and segments narrower than 2 are skipped.
            if ((label = this.labelOfSegment(this.visibleSegments[i])) != this.labelCount - 1 && width >= 2) {
                int x1 = this.view.nodeScreenX(this.startNodes[this.visibleSegments[i]]) - this.view.pixelX;
                int y1 = this.view.nodeScreenY(this.startNodes[this.visibleSegments[i]]) - this.view.pixelY;
                int x2 = this.view.nodeScreenX(this.endNodes[this.visibleSegments[i]]) - this.view.pixelX;
                int y2 = this.view.nodeScreenY(this.endNodes[this.visibleSegments[i]]) - this.view.pixelY;
                // Shifts bind looser than +, so this is the average of x1 and x2.
                int midX = x1 + x2 >> 1;
                int midY = y1 + y2 >> 1;
                int size = ResourceLoader.segmentSize(x1, y1, x2, y2);
                int labelX;
                int labelY;
                // If the projection throws, only this label is skipped.
                try {
                    labelX = this.view.perspectiveScale(midX, midY);
                    labelY = this.view.perspectiveOffset(midY);
                } catch (Exception ex) {
                    continue;
                }
                String text = this.labelOf(label);

                // Projected coordinates are centred, so the accepted ranges run from about
                // −height/2 to height/2 and from −width/2 to width/2.
                if (labelY >= -this.view.viewHeight >> 1 && labelY <= this.view.viewHeight >> 1 && labelX >= -this.view.viewWidth >> 1 && labelX + ResourceLoader.labelFont.stringWidth(text) <= this.view.viewWidth >> 1 && !this.labelOccupied[(labelY + (this.view.viewHeight >> 1)) / this.rowHeight] && size > 400 && ResourceLoader.addUnique(label, this.labelIndexBuf, count)) {

                    g.setColor(0xff0000);
                    g.fillRect(labelX - 4, labelY, 4, 4);
                    g.setColor(0x555555);
                    g.drawString(text, labelX, labelY, 0);

                    ++count;

                    // The last label that fits breaks out before its row is marked.
                    if (count >= this.labelIndexBuf.length)
                    break;
                    this.labelOccupied[(labelY + (this.view.viewHeight >> 1)) / this.rowHeight] = true;
                }
            }
        }
    }
    // Draw lines
    private void drawLines(Graphics g) {
        // Flat road drawing in two passes: white for types 0-2, then yellow for type 3 on top.
        int seg;
        g.setColor(0xffffff);
        // Draw lines
        for (int i = 0; i < visibleCount; i++) {
            seg = this.visibleSegments[i];

            int width = this.segmentWidths[this.segmentFlags[seg] & 3];
            // A zero width from segmentWidths hides the segment at this zoom.
            if (width > 0 && (this.segmentFlags[seg] & 3) != 3) {
                short startNode = this.startNodes[seg];
                short endNode = this.endNodes[seg];

                ResourceLoader.drawThickLine(this.view.nodeScreenX(startNode), this.view.nodeScreenY(startNode), this.view.nodeScreenX(endNode), this.view.nodeScreenY(endNode), width, g);
            }
        }

        // Main streets are drawn last, on top
        g.setColor(0xfffa72);
        // The same loop again, restricted to type 3 roads.
        for (int i = 0; i < visibleCount; i++) {
            seg = this.visibleSegments[i];
            int width = this.segmentWidths[this.segmentFlags[seg] & 3];
            if (width > 0 && (this.segmentFlags[seg] & 3) == 3) {

                short startNode = this.startNodes[seg];
                short endNode = this.endNodes[seg];

                ResourceLoader.drawThickLine(this.view.nodeScreenX(startNode), this.view.nodeScreenY(startNode), this.view.nodeScreenX(endNode), this.view.nodeScreenY(endNode), width, g);
            }
        }
    }
    // Draw route line
     private void drawRouteLine(Graphics g) {
        // Flat counterpart of the route part of drawScene, drawn 4 pixels wide in pink.
        if(pathNodes!=null){
        g.setColor(0xffaaaa);
        // Start and end on one segment: a direct line.
        if (this.pathLength == 0) {
            ResourceLoader.drawThickLine(view.screenX(this.startX, this.startY), this.view.screenY(this.startX, this.startY), this.view.screenX(this.endX, this.endY), this.view.screenY(this.endX, this.endY), 4, g);
        } else {
            // pathNodes[0] is the node at the target side, so it joins the end point.
            ResourceLoader.drawThickLine(this.view.nodeScreenX(this.pathNodes[0]), this.view.nodeScreenY(this.pathNodes[0]), this.view.screenX(this.endX, this.endY), this.view.screenY(this.endX, this.endY), 4, g);
            int n;
            // Consecutive path nodes, stopping at the -1 terminator.
            for (n = 1; n < this.pathLength && this.pathNodes[n] > -1; ++n) {
                ResourceLoader.drawThickLine(this.view.nodeScreenX(this.pathNodes[n]), this.view.nodeScreenY(this.pathNodes[n]), this.view.nodeScreenX(this.pathNodes[n - 1]), this.view.nodeScreenY(this.pathNodes[n - 1]), 4, g);
            }
            // n − 1 is the last real node, which is joined to the start point.
            ResourceLoader.drawThickLine(this.view.screenX(this.startX, this.startY), this.view.screenY(this.startX, this.startY), this.view.nodeScreenX(this.pathNodes[n - 1]), this.view.nodeScreenY(this.pathNodes[n - 1]), 4, g);
        }
    }
     }

    /**
     * DRAW START & END MARKER
     */
    private Image fromImage;
    /**
     * Without panning the marker sits at the flat screen point. While panning, that point goes
     * through the perspective projection; if the projection throws, no marker is drawn.
     */
    public final void drawStartMarker(Graphics g) {
        int tX = this.view.screenX(this.startX, this.startY);
        int tY = this.view.screenY(this.startX, this.startY);
        // Both markers switch to perspective at the same time as selectAndDraw.
        if (view.panning) {
            try {
                tX = this.view.perspectiveScale(tX - this.view.pixelX, tY - this.view.pixelY);
                tY = this.view.perspectiveOffset(tY - this.view.pixelY);
            } catch (Exception ex) {return;}
        }
        // Anchor 0 places the image's top-left corner, so the image is drawn 2 pixels left of and
        // 22 pixels above the point.
        g.drawImage(this.fromImage, tX - 2, tY - 22, 0x00);
    }

    private Image toImage;
    /**
     * Same placement as drawStartMarker, using the end point and the to image.
     */
    public final void drawEndMarker(Graphics g) {
        int tX = view.screenX(this.endX, this.endY);
        int tY = view.screenY(this.endX, this.endY);
        if (view.panning) {
            try {
                tX = view.perspectiveScale(tX - this.view.pixelX, tY - this.view.pixelY);
                tY = view.perspectiveOffset(tY - this.view.pixelY);
            } catch (Exception ex) {return;}
        }
        g.drawImage(toImage, tX - 2, tY - 22, 0x00);
    }

    /**
     * Find closest segment to touch point
     */
    private void findNearestSegment() {
        // Unlike selectAt, this scans every segment and keeps the closest one with no threshold,
        // so with any segments present it always picks one.
        int minDistance = Integer.MAX_VALUE;
        // The touch is offset by the view origin and then mapped back to map units.
        int tx = view.inverseX(view.offsetX + AppState.cursorX, view.offsetY + AppState.cursorY);
        int ty = view.inverseY(view.offsetX + AppState.cursorX, view.offsetY + AppState.cursorY);
        // Keep the segment closest to the touch point
        for (short i = 0; i < this.segmentCount; i++) {
            // get start node & end node
            short startNode = this.startNodes[i], endNode = this.endNodes[i];
            // get coordinate of 2 points
            short x1 = view.nodeX[startNode], y1 = view.nodeY[startNode],
                  x2 = view.nodeX[endNode], y2 = view.nodeY[endNode];
            // get distance from point to line
            int distance;
            // Only a strictly smaller distance replaces the best, so on a tie the lowest segment
            // index wins.
            if ((distance = ResourceLoader.pointSegmentDistance(x1, y1, x2, y2, tx, ty)) < minDistance) {
                minDistance = distance;
                // The snap point must be read right after the distance call that set ResourceLoader.nearestX
                // and ResourceLoader.nearestY.
                snapX = (short) ResourceLoader.nearestX;
                snapY = (short) ResourceLoader.nearestY;

                // middle point
                foundX = (short) ((x1 + x2) / 2);
                foundY = (short) ((y1 + y2) / 2);
                // get segment index
                nearestIndex = i;
            }
        }
    }
    // Set start point: find the nearest segment and get start node

    public final void setStartNode() {
        // Reuses the segment from the last selectAt; only when that failed (nearestIndex is -1)
        // does it search the whole map around AppState.cursorX and AppState.cursorY.
        if(nearestIndex == -1) findNearestSegment();
        if (nearestIndex != -1) {
            startIndex = nearestIndex;
            startX = snapX;
            startY = snapY;
            view.dirty = true;
        }
        // A search starts only once both ends are set; each call starts a new thread.
        if (startIndex != -1 && endIndex != -1) {
            startSearch();
        }
    }

    /**
     * Mirror of setStartNode, filling endIndex, endX and endY.
     */
    public final void setEndNode() {
        // Same fallback as in setStartNode when the last touch hit nothing.
        if(nearestIndex == -1) findNearestSegment();
        if (nearestIndex != -1) {
            endIndex = nearestIndex;
            endX = snapX; endY = snapY;
            view.dirty = true;
        }
        if (startIndex != -1 && endIndex != -1) {
            startSearch();
        }
    }

    // Binary search for the label owning a segment index
    public final short labelOfSegment(short segmentIndex) {
        // Floor search: returns the label whose range contains the segment. Example: offsets
        // [0,5,9] and segment 7 give mid 1 (5 < 7, so low = 2), then mid 2 (9 > 7, so high = 1);
        // the loop ends and 1 is returned.
        int low = 0;
        int high = this.labelCount - 1;

        while (low <= high) {
            int mid = (low + high) / 2;
            if (this.labelOffsets[mid] == segmentIndex) {
                return (short) mid;
            }

            if (this.labelOffsets[mid] < segmentIndex) {
                low = mid + 1;
            }

            if (this.labelOffsets[mid] > segmentIndex) {
                high = mid - 1;
            }
        }

        // When there is no exact match, high is the last label whose offset is below the segment
        // index.
        return (short) high;
    }
    // Select point on line
    public final boolean selectAt(int tx, int ty) {
        // Threshold depending on zoom level, compared with a squared distance
        int threshold = 512 >> view.zoom;
        // Example: zoom 2 gives 512 >> 2 = 128, and 128 × 128 = 16384.
        threshold *= threshold;
        // map screen coordinates to map units
        int realX = view.inverseX(tx, ty), realY = view.inverseY(tx, ty);
        // Only the currently visible segments are tested, and the first one within the threshold
        // wins, not the closest.
        for (int i = 0; i < this.visibleCount; i++) {

            short segIndex = visibleSegments[i];

            short startNode = startNodes[segIndex], endNode = endNodes[segIndex];

            // get coordinate of 2 point
            short x1 = view.nodeX[startNode], y1 = view.nodeY[startNode],
                  x2 = view.nodeX[endNode], y2 = view.nodeY[endNode];
            // Node coordinates are in map units, so the touch has already been mapped with
            // inverseX and inverseY.
            if (ResourceLoader.pointSegmentDistance(x1, y1, x2, y2, realX, realY) <= threshold) {
                snapX = (short) ResourceLoader.nearestX;
                snapY = (short) ResourceLoader.nearestY;

                // middle point
                foundX = (short) ((x1 + x2) / 2);
                foundY = (short) ((y1 + y2) / 2);

                short index = labelOfSegment(segIndex);
                // An empty label leaves the previous status text in place.
                if(!"".equals(labels[index]))
                view.host.statusText = labels[index];
                // get segment index
                nearestIndex = segIndex;
                return true;
            }
        }
        // The -1 tells setStartNode and setEndNode to fall back to findNearestSegment.
        nearestIndex = -1;
        return false;
    }

    // Select segment by name
    public final short selectByName(String name) {
        // Returns the label index, or -1 if nothing matches.
        for (int i = 0; i < labelCount; i++) {
            // Matches by reference, so name must be the very String object stored in labels.
            if (labels[i] == name){
                // Get mid point of this label
               short startNode = this.startNodes[this.labelOffsets[i]];
               short endNode = this.endNodes[this.labelOffsets[i]];

               // Centres on the midpoint of the label's first segment in storage, which may not be
               // the street's middle.
               int tx = (view.nodeX[startNode] + view.nodeX[endNode]) / 2;
               int ty = (view.nodeY[startNode] + view.nodeY[endNode]) / 2;
               view.centerOn(tx, ty);
               // Draw text display
               AppState.tooltip.setMessage(name, view.screenX(tx, ty), view.screenY(tx, ty));
               // set label as selected
               selectedIndex = i;
               // drawSelectedStreet highlights this label from the next frame on.
               return (short) i;

           }
        }
        return -1;
    }

    // Cost divisor per segment type
    private int[] segmentCostWeight = {20, 24, 27, 30};

    /**
     * Picks the segmentWidths row for view.zoom, which must be 0 to 6. The
     * smaller table is used when MapView.scale is at most 10000. It must run again after a zoom
     * change.
     */
    public final void rescale() {
        int[][] largeWidths = new int[][]{ {0, 0, 0, 1},
        {0, 0, 1, 2},
        {0, 1, 2, 3},
        {1, 2, 3, 4},
        {3, 6, 10, 10},
        {10, 12, 14, 14},
        {10, 14, 16, 18}
        };
        int[][] smallWidths = new int[][]{
        {0, 0, 0, 1},
        {0, 0, 1, 1},
        {0, 1, 1, 2},
        {1, 1, 2, 2},
        {1, 1, 2, 3},
        {1, 2, 3, 4},
        {1, 2, 3, 4}
        };
        // Example: zoom 4 in the large table gives widths {3, 6, 10, 10} for types 0 to 3.
        this.segmentWidths = largeWidths[view.zoom];
        if(MapView.scale<=10000) this.segmentWidths=smallWidths[view.zoom];
    }

    /**
     * Set while findShortestPath runs; the search loop returns null as soon as it reads false.
     */
    private boolean searchActive;
    /**
     * Reads startIndex, endIndex and the start and end points set by setStartNode and setEndNode,
     * so both must be set before the thread starts.
     */
    public final synchronized void run() {
        // Find nearest nodes from start and end points
        short source, target, s1, t1;
        s1 = -1; t1 = -1;

        this.pathNodes = null;
        // Direction bits of the start and end segments decide which node a route may leave from
        // and enter by.
        byte dir1 = (byte) ((segmentFlags[startIndex] >> 2) & 3);
        byte dir2 = (byte) ((segmentFlags[endIndex] >> 2) & 3);
        // Start and end on the same segment
        if (startIndex == endIndex) {
            // d1 and d2 are the distances of the start and end points to the shared segment's
            // start node.
            int d1 = ResourceLoader.length(this.startX, this.startY, this.view.nodeX[this.startNodes[this.startIndex]], this.view.nodeY[this.startNodes[this.startIndex]]);
            int d2 = ResourceLoader.length(this.endX, this.endY, this.view.nodeX[this.startNodes[this.startIndex]], this.view.nodeY[this.startNodes[this.startIndex]]);

            // The route stays on one segment if travel is allowed both ways, or if the start point
            // lies before the end point in the allowed direction: for direction 1 the start is no
            // farther from the start node, for direction 2 it is no nearer.
            if(dir1 == 0
                || (dir1 == 1 && d1 <= d2)
                || (dir1 == 2 && d1 >= d2)) {
                this.pathNodes = new short[1];
                this.pathNodes[0] = -1;
                this.pathLength = 0;
                this.view.dirty = true;
                return;
            }
        }

        // On a two-way start segment, the source is the end node with the smaller summed distance
        // to both points; s1 keeps the other end for trimming afterwards.
        if (dir1 == 0) {
            int d1 = ResourceLoader.length(this.startX, this.startY, this.view.nodeX[this.startNodes[this.startIndex]], this.view.nodeY[this.startNodes[this.startIndex]]) + ResourceLoader.length(this.endX, this.endY, this.view.nodeX[this.startNodes[this.startIndex]], this.view.nodeY[this.startNodes[this.startIndex]]);
            int d2 = ResourceLoader.length(this.startX, this.startY, this.view.nodeX[this.endNodes[this.startIndex]], this.view.nodeY[this.endNodes[this.startIndex]]) + ResourceLoader.length(this.endX, this.endY, this.view.nodeX[this.endNodes[this.startIndex]], this.view.nodeY[this.endNodes[this.startIndex]]);
            source = d1 < d2 ? this.startNodes[this.startIndex] : this.endNodes[this.startIndex];
            s1 = d1 < d2 ? this.endNodes[this.startIndex] : this.startNodes[this.startIndex];
        } else if (dir1 == 1) {
            // Direction 1 allows leaving only forward, through the end node.
            source = this.endNodes[this.startIndex];
        } else {
            // Any other direction leaves through the start node.
            source = this.startNodes[this.startIndex];
        }

        // The target node is chosen the same way; t1 keeps the other end of a two-way end segment.
        if (dir2 == 0) {
            int d1 = ResourceLoader.length(this.startX, this.startY, this.view.nodeX[this.startNodes[this.endIndex]], this.view.nodeY[this.startNodes[this.endIndex]]) + ResourceLoader.length(this.endX, this.endY, this.view.nodeX[this.startNodes[this.endIndex]], this.view.nodeY[this.startNodes[this.endIndex]]);
            int d2 = ResourceLoader.length(this.startX, this.startY, this.view.nodeX[this.endNodes[this.endIndex]], this.view.nodeY[this.endNodes[this.endIndex]]) + ResourceLoader.length(this.endX, this.endY, this.view.nodeX[this.endNodes[this.endIndex]], this.view.nodeY[this.endNodes[this.endIndex]]);
            target = d1 < d2 ? this.startNodes[this.endIndex] : this.endNodes[this.endIndex];
            t1 = d1 < d2 ? this.endNodes[this.endIndex] : this.startNodes[this.endIndex];
        } else if (dir2 == 1) {
            // A forward-only end segment must be entered at its start node.
            target = this.startNodes[this.endIndex];
        } else {
            target = this.endNodes[this.endIndex];
        }

        ResourceLoader.log("bat dau search " + source + " " + target);
        // The path comes back ordered from the target to the source, with pathLength set; on
        // failure it is null and pathLength stays 0.
        this.pathNodes = findShortestPath(source, target);

        // s1 and t1 stay -1 for one-way segments, and -1 never equals a node index, so no trimming
        // happens then; the target test needs two nodes left, else pathNodes[1] is the -1 terminator.
        if (pathLength > 1) {
            // If the node after the source is s1, the route would run back along the start
            // segment, so the source node is dropped.
            if (this.pathNodes[this.pathLength - 2] == s1) {
                this.pathNodes[this.pathLength - 1] = -1; this.pathLength--;
            }

            if (this.pathLength > 1 && this.pathNodes[1] == t1) {
                // If the node before the target is t1, the target is dropped by shifting left; the
                // copy also moves the -1 terminator. Example: [T, t1, a, S, -1] with pathLength 4
                // becomes [t1, a, S, -1, -1] with pathLength 3.
                System.arraycopy(this.pathNodes, 1, this.pathNodes, 0, this.pathLength); this.pathLength--;
            }
        }
        // On success the route list and the view are refreshed; otherwise a message goes to the
        // route screen.
        if (this.pathNodes != null) {
            this.fillRouteList();
            this.view.dirty = true;
            view.host.hud.showInfo = true;
        } else {
            AppState.controller.showMessage("Khong tim thay ket qua");
        }
    }

    // Run the route search in its own thread
    private void startSearch() {
        // Each call starts a fresh thread running run() on this object's shared fields; run() is
        // synchronized, so a later search waits for the one still running and then runs.
        new Thread(this).start();}

    // Direction value of a path step
    private int edgeDirection(int index) {
        // Index pathLength is the first leg, from the start point to the last node. Index 0 is the
        // final leg, from pathNodes[0] to the end point. Any other index goes from node index to
        // node index − 1, because travel runs down the array.
        return index == this.pathLength ?
                ResourceLoader.direction(this.startX, this.startY, this.view.nodeX[this.pathNodes[this.pathLength - 1]],
                 this.view.nodeY[this.pathNodes[this.pathLength - 1]]) :
                  (index == 0 ? ResourceLoader.direction(this.view.nodeX[this.pathNodes[index]],
                           this.view.nodeY[this.pathNodes[index]], this.endX, this.endY) :
                             ResourceLoader.direction(this.view.nodeX[this.pathNodes[index]],
                               this.view.nodeY[this.pathNodes[index]],
                                this.view.nodeX[this.pathNodes[index - 1]],
                                 this.view.nodeY[this.pathNodes[index - 1]]));
    }

    // Length of a path step in meters
    private int edgeLength(int index) {
        // Same leg numbering as edgeDirection, measured with MapView.distance.
        return index == this.pathLength ?
                MapView.distance(this.startX, this.startY,
                        this.view.nodeX[this.pathNodes[this.pathLength - 1]],
                         this.view.nodeY[this.pathNodes[this.pathLength - 1]]) :
                          (index == 0 ? MapView.distance(this.endX, this.endY, this.view.nodeX[this.pathNodes[index]],
                                                          this.view.nodeY[this.pathNodes[index]]) :
                                                          MapView.distance(this.view.nodeX[this.pathNodes[index]],
                                                                           this.view.nodeY[this.pathNodes[index]],
                                                                           this.view.nodeX[this.pathNodes[index - 1]],
                                                                           this.view.nodeY[this.pathNodes[index - 1]]));
    }

  // Building route
    private void fillRouteList() {
        // Needs pathNodes and pathLength from the search. It fills stepSegments, refills
        // the route step list with one entry per street, and sets a ticker with the totals.
        short label = 0;
        int route;

        // One entry per leg: pathLength + 1 legs for pathLength nodes.
        this.stepSegments = new short[this.pathLength + 1];

        ResourceLoader.log("to here");
        // Segment of each path step: the last step is the start segment, the first the end segment
        for (route = this.pathLength; route >= 0; --route) {
            this.stepSegments[route] = 0;
            // The first leg travelled lies on the start segment and the last on the end segment;
            // inner legs need a lookup.
            if (route == this.pathLength) {
                this.stepSegments[route] = this.startIndex;
            } else if (route != 0) {
                // Find the segment joining two consecutive path nodes
                short nodeA = this.pathNodes[route];
                short nodeB = this.pathNodes[route - 1];
                short found = -1;
                // Linear scan for a segment joining the two nodes in either direction; the entry
                // stays -1 if none is found.
                for (short seg = 0; seg < this.segmentCount; ++seg) {
                    if (this.startNodes[seg] == nodeA && this.endNodes[seg] == nodeB
                            || this.startNodes[seg] == nodeB && this.endNodes[seg] == nodeA) {
                        found = seg;
                        break;
                    }
                }
                this.stepSegments[route] = found;
            } else {
                this.stepSegments[route] = this.endIndex;
            }
        }

        ResourceLoader.log("to here");
        int turnIcon = 1;
        // The street of the first leg travelled.
        short curLabel = this.labelOfSegment(this.stepSegments[pathLength]);
        // A same-segment route gets a single text line with the straight distance.
        if (this.pathLength == 0) {
            route = MapView.distance(this.startX, this.startY, this.endX, this.endY);
            this.routeText = this.routeText + this.labels[curLabel] + " " + route + " m";
            return;
        }
        int totalDistance = 0;
        // Length of the current street, starting with the step from the start point
        route = edgeLength(pathLength);
        // The list is cleared before the new route is written.
        AppState.controller.routeStepList.deleteAll();
        // Walks the legs in travel order, summing lengths until the street changes.
        for (int step = pathLength - 1; step >= 0; --step) {
            // a new street begins
            if ((label = labelOfSegment(this.stepSegments[step])) != curLabel) {
                // Each entry shows the street just finished and the icon chosen at the previous
                // change; the first street gets icon 1.
                AppState.controller.routeStepList.append(this.labels[curLabel] + " (" + route + "m)", AppState.controller.turnIcons[turnIcon]);

                totalDistance += route;
                // Reset route length
                route = 0;
                // Turn icon from the change of direction
                int turn = this.edgeDirection(step + 1) - this.edgeDirection(step);
                // turn is the difference between the incoming and outgoing directions. Values from
                // −7 to −5 or from 1 to 3 choose icon 0, from −3 to −1 or from 5 to 7 choose icon
                // 2, and 0 chooses icon 1; ±4 and any other value keep the previous icon.
                if (turn >= -7 && turn <= -5) {
                    turnIcon = 0;
                } else if (turn >= -3 && turn <= -1) {
                    turnIcon = 2;
                } else if (turn == 0) {
                    turnIcon = 1;
                } else if (turn >= 1 && turn <= 3) {
                    turnIcon = 0;
                } else if (turn >= 5 && turn <= 7) {
                    turnIcon = 2;
                }
                curLabel = label;
            }
            // The leg that starts a new street counts toward that new street.
            route += this.edgeLength(step);
        }
        // The last street is appended after the loop with its accumulated length.
        AppState.controller.routeStepList.append(this.labels[label] + " (" + route + "m)", AppState.controller.turnIcons[turnIcon]);
        // Route length
        int totalLength = totalDistance + route;
        // totalCost is shown divided by 600 in the ticker, next to the total length in meters.
        int totalCost = 0;

        // Sum of the costs
        for (int step = 0; step <= this.pathLength; step++) {
            int cost = edgeLength(step) * 36 / segmentCostWeight[segmentFlags[this.stepSegments[step]] & 3];
            totalCost += cost;
            ResourceLoader.log(String.valueOf(cost));
        }
        ResourceLoader.log(String.valueOf(totalCost));
        AppState.controller.routeStepList.setTicker(new Ticker(
                Strings.routeTotal + " " + totalLength + " m (" + totalCost / 600 + "')"));
    }

    // Dijkstra search over the adjacency lists; returns the nodes from target back to source, ended by -1
    private short[] findShortestPath(short from, short to) {
        // Dijkstra search on a queue kept as three parallel arrays sorted by cost from head
        // onward. Each entry holds a node, the node it was reached from and its cost. Every node
        // is queued at most once, so pointCount entries are enough.
        short[] parents = new short[this.view.pointCount];
        short[] nodes = new short[this.view.pointCount];
        int[] costs = new int[this.view.pointCount];
        boolean[] visited = new boolean[this.view.pointCount];
        int head = 0;
        int tail = 1;
        int dir;
        // The adjacency lists are built on the first search and kept until reset.
        if (this.adjNodes == null || this.adjCosts == null) {

            // filled[n] is a fill cursor for node n's slice during the second pass.
            this.adjOffsets = new short[this.view.pointCount + 1];
            short[] filled = new short[this.view.pointCount + 1];

            System.out.print("Tinh ma tra ke");

            int seg;
            // Both arrays are zeroed, including the extra last slot.
            for (seg = 0; seg <= this.view.pointCount; seg++) {
                this.adjOffsets[seg] = 0;
                filled[seg] = 0;
            }

            // count outgoing edges per node
            for (seg = 0; seg < this.segmentCount; ++seg) {
                // First pass: count each node's outgoing edges into slot n + 1, so that a running
                // sum gives the start offsets.
                dir = this.segmentFlags[seg] >> 2 & 3;
                if (dir == 0 || dir == 1) {
                    ++this.adjOffsets[this.startNodes[seg] + 1];
                }

                if (dir == 0 || dir == 2) {
                    ++this.adjOffsets[this.endNodes[seg] + 1];
                }
            }

            // Prefix sum: counts [0,2,1,3] become offsets [0,2,3,6].
            for (seg = 1; seg <= this.view.pointCount; ++seg) {
                this.adjOffsets[seg] = (short) (this.adjOffsets[seg - 1] + this.adjOffsets[seg]);
            }

            // The last offset is the total edge count.
            this.adjNodes = new short[this.adjOffsets[this.view.pointCount]];
            this.adjCosts = new short[this.adjNodes.length];

            // Second pass: write each edge into its node's slice, advancing the cursor.
            for (seg = 0; seg < this.segmentCount; ++seg) {
                int distance = this.view.nodeDistance(this.startNodes[seg], this.endNodes[seg]);
                // Higher road types divide by a larger weight, so they cost less. Example:
                // distance 100 gives 100 × 36 / 20 = 180 on type 0 and 100 × 36 / 30 = 120 on type
                // 3.
                int cost = distance * 36 / this.segmentCostWeight[this.segmentFlags[seg] & 3];
                dir = this.segmentFlags[seg] >> 2 & 3;
                if (dir == 0 || dir == 1) {
                    this.adjCosts[this.adjOffsets[this.startNodes[seg]] + filled[this.startNodes[seg]]] = (short) cost;
                    this.adjNodes[this.adjOffsets[this.startNodes[seg]] + filled[this.startNodes[seg]]++] = this.endNodes[seg];
                }

                if (dir == 0 || dir == 2) {
                    this.adjCosts[this.adjOffsets[this.endNodes[seg]] + filled[this.endNodes[seg]]] = (short) cost;
                    this.adjNodes[this.adjOffsets[this.endNodes[seg]] + filled[this.endNodes[seg]]++] = this.startNodes[seg];
                }
            }
        }

        // The queue starts with only the source, at cost 0.
        nodes[0] = from;
        this.pathLength = 0;
        searchActive = true;

        // head is the next entry to expand; entries before it are settled.
        for (; head < tail; head++) {
            if (!searchActive) {
                return null;
            }
            short node = nodes[head];
            // The search ends when it dequeues the target, whose cost is then the lowest.
            if (node == to) { // find destination
                short cur = to;
                int count = 0;
                // Walks back through the settled entries, following each parent to the entry of
                // that node, first to count the path and then to copy it.
                for (int k = head; k >= 0; --k) {
                    if (nodes[k] == cur) {
                        count++;
                        cur = parents[k];
                    }
                }
                // One extra slot holds the -1 terminator.
                short[] path = new short[count + 1];
                cur = to;
                int n = 0;
                for (int k = head; k >= 0; --k) {
                    if (nodes[k] == cur) {
                        path[n++] = nodes[k];
                        cur = parents[k];
                    }
                }
                // Order is target first and source last; pathLength excludes the terminator.
                path[n] = -1;
                pathLength = n;
                ResourceLoader.log("npath=" + n);
                searchActive = false;
                return path;
            }

            // Once expanded, a node is never queued again.
            visited[node] = true;

            // Scans only this node's slice of the adjacency arrays.
            for (int edge = this.adjOffsets[node]; edge < this.adjOffsets[node + 1]; ++edge) {
                // Skip blocked edges
                if (adjCosts[edge] != Short.MAX_VALUE) {
                    short next = adjNodes[edge];
                    int cost = costs[head] + adjCosts[edge];
                    if (!visited[next]) {
                        // Looks for an existing queued entry of next, after head.
                        int k = head + 1;
                        while (k < tail) {
                            if (nodes[k] != next) {
                                k++;
                                continue;
                            }
                            // cheaper way to a queued node
                            if (costs[k] > cost) {
                                // A cheaper cost moves the existing entry forward: insertSorted
                                // overwrites slot k, so tail does not change.
                                if (k > head) {
                                    insertSorted(node, next, cost, parents, nodes, costs, head, k);
                                } else {
                                    ResourceLoader.log("co van de can xem lai o day");
                                }
                            }
                            break;
                        }

                        if (k == tail) { // first time this node is reached
                            // A new entry is inserted in cost order, and the queue grows by one.
                            insertSorted(node, next, cost, parents, nodes, costs, head, tail);
                            ++tail;
                        }
                    }
                }
            }
        }

        return null;
    }

    // Insert an entry into the queue kept sorted by cost, after position head
    private static void insertSorted(short parent, short node, int cost, short[] parents, short[] nodes, int[] costs, int head, int end) {
        // Shifts entries with a higher cost up by one, starting at end − 1, but never at or before
        // head, then writes into the freed slot. Example: head 2, costs 5, 7, 9 at slots 2 to 4,
        // end 5 and a new cost of 8: 9 moves to slot 5, and 8 goes into slot 4.
        int i;
        for (i = end - 1; i > head && costs[i] > cost; --i) {
            parents[i + 1] = parents[i];
            nodes[i + 1] = nodes[i];
            costs[i + 1] = costs[i];
        }

        // ++i moves past the last entry that was not shifted.
        parents[++i] = parent;
        nodes[i] = node;
        costs[i] = cost;
    }

    // Reset all data, release memory
    public final void reset() {
        // Clears the map and route state. Nulling adjNodes forces findShortestPath to rebuild its
        // adjacency lists for the next map, and allocate must run again before new data is loaded.
        startNodes = null;
        endNodes = null;
        segmentFlags = null;
        adjOffsets = null;
        adjNodes = null;
        segmentCount = 0;
        labels = null;
        labelOffsets = null;
        labelCount = 0;
        pathNodes = null;
        routeText = null;
        endIndex = -1;
        startIndex = -1;
        nearestIndex = -1;
        selectedIndex = -1;
    }

    // Segment visibility management
    private short[] visibleSegments;
    /**
     * Number of valid entries at the front of visibleSegments.
     */
    private short visibleCount;

    // Position of the last segment selection
    private int lastX, lastY;

    // Label info
    private int rowHeight = ResourceLoader.labelFont.getHeight();
    /**
     * Label indices drawn this frame, used for duplicate checks; its length caps the labels in
     * mode 2 and in perspective mode.
     */
    private short[] labelIndexBuf = new short[20];

    /**
     * Exact start point in map units, and the segment it lies on.
     */
    public short startX, startY, startIndex;
    /**
     * Exact end point in map units, and its segment; both indices are -1 after reset until chosen.
     */
    public short endX, endY, endIndex;
}
