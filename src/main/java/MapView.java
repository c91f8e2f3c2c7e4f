/*
 * Holds the map viewport. loadMap reads a sectioned binary map into nodeX and nodeY and into the
 * shared static map, places and areaMesh helpers, and loadState gates drawing at 0, 1 and 2.
 * screenX and screenY project map coordinates into map-pixel space under zoom and rotation, and
 * inverseX and inverseY reverse them. Every method that moves the view keeps offsetX, offsetY,
 * pixelX, pixelY, centerX and centerY in step. update is called repeatedly to ease angle and pitch
 * and advance route animation, renderBuffer redraws the off-screen buffer only when something
 * changed, and paint draws that buffer shifted by any later pan.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView 
{
	/**
	 * This is the owner whose dirty flag is raised when the screen needs repainting; centerOn and
	 * resetView also use its updateCursor and hud.
	 */
	public AppState host; 
	private Image buffer; // Bitmap cua MapView
	/**
	 * This is static so other screens can reach the loaded road data as MapView.map. Each new
	 * MapView replaces it, along with places and areaMesh.
	 */
	public static Settings map; // Doi tuong Settings
	public static PlaceManager places; // Doi tuong PlaceManager
	private static TriangleMesh areaMesh; // Doi tuong TriangleMesh
	
	public int offsetX, offsetY; // Toa do pixel goc tren ben trai cua MapView
	public int pixelX, pixelY; // Toa do pixel cua tam MapView
	public int centerX, centerY; // Toa do ban do tai tam MapView
	public int viewWidth, viewHeight; // MapView width/height
	public int zoom; // Muc zoom 0..6
	
	public int targetAngle = 0; // Goc muon bxoay (tu dong quay)
	public int angle = 0; // Goc quay
	public boolean panning = false; // Muon quan sat theo chieu doc 
	public static boolean autoRotate = true; 
	
	// Tham so lien quan den vung dem cua doi tuong : buffer 
	// drawX va drawY ghi nho lai toa do ve buffer lan cuoi cung
	private int drawX, drawY, lastAngle;
	/**
	 * The buffer size equals the view size captured at construction, and renderBuffer fills
	 * exactly this rectangle starting at the current offset.
	 */
	private int bufferWidth, bufferHeight;	
	
	private int spare = 0; 
	
	public int loadState = 0; // 0=not loaded  1=triangle loaded  2=everything loaded
	public String fileName;
	public int sourceType; // 0=resource, 1 va 2 doc qua ResourceLoader
	
	public int animIndex; // -1=no animation
	private int segStartX, segStartY, segEndX, segEndY, curX, curY;
	private int[] stepSizes = {100, 60, 30, 15, 8, 4, 4}; // Kich thuoc buoc di trong qua trinh di chuyen theo Zoom (dùng nhiều trong điều khiển animation)
	/**
	 * stepProgress is measured in map units along the current segment and reaches stepLength at
	 * the segment's end.
	 */
	private int stepProgress, stepLength; // tien do, tong so buoc
	private int segDx, segDy, segAngle; // Khoang cach hien tai do chieu len Ox, do chieu len Oy, goc hien ta
	public boolean dirty;
	public static boolean showTiles = true; // hien thi lop nen
	
	// Tham so chuyen doi toa do cua map
	public static int originX, originY, scale; 
	
	/**
	 * loadMap sets this to 5, 20, 40, 60, 80 and 100 as it passes each section.
	 */
	public int loadStep; // Thanh phan phan tram load du lieu

	/**
	 * Pitch starts at 330, is set to 355 when entering panning mode and is eased down by update to
	 * 300. viewDistance is the fixed depth used by both perspective helpers.
	 */
	private int pitch = 330, viewDistance = 300;

	/**
	 * Constructor for the MapView object
	 * @param host
	 */
	public MapView(AppState host) 
	{
		viewWidth = AppState.screenWidth; // Chieu rong thuc te
		viewHeight = AppState.screenHeight; // Chieu cao thuc te
		// Creates fresh shared helpers, replacing any left by an earlier MapView, then sizes the
		// off-screen buffer to the full screen.
		map = new Settings(this);
		places = new PlaceManager(this);
		areaMesh = new TriangleMesh(this);
		this.host = host;
		bufferWidth = viewWidth;
		bufferHeight = viewHeight;
		buffer = Image.createImage(bufferWidth, bufferHeight);
	}
	
	/**
	 * Ham load du lieu ban do
	 */
	public final void loadMap()
	{
		String lastname = "";
		
		// Nothing happens without a file name. sourceType 0 reads a bundled resource, 1 a stored
		// record and 2 a fetch whose failure is reported. Any other value, or a failed fetch,
		// leaves the stream null and returns with the state unchanged.
		if ((fileName != null) && (fileName.length() != 0)) 
		{
			ResourceLoader.log("Loading file " + fileName + " " + sourceType);
			
			DataInputStream dis = null;
			if (sourceType == 0) 
			{
				InputStream is = getClass().getResourceAsStream("/" + fileName);
				dis = new DataInputStream(is);
			}
			else if (sourceType == 1) 
			{
				byte[] data = ResourceLoader.loadRecord(fileName);
				if (data != null) 
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);
				}
			}
			else if (sourceType == 2) 
			{
				try 
				{
					byte[] data = ResourceLoader.fetch(fileName);
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);
				} 
				catch (Exception ex) 
				{
					AppState.controller.showMessageOn(ex.toString(), host);
				}
			}
			// Frees memory before the large array allocations below.
			System.gc();
			if (dis == null) 
			{
				return;
			}
			
			try 
			{
				String header = readString(dis);
				// The file must start with this exact header; any other header closes the stream
				// and returns without touching the map state.
				if ("MMAP DATA 1.0".compareTo(header) == 0) 
				{					
					String mapTitle = readString(dis);
					// The string after the title is read only to skip it.
					readString(dis);
					
					scale = dis.readInt();
					originX = dis.readInt();
					originY = dis.readInt();
					
					// Four header shorts are skipped, then six counts follow in this order.
					dis.readShort();
					dis.readShort();
					dis.readShort();
					dis.readShort();
					pointCount = dis.readShort();
					map.segmentCount = dis.readShort();
					map.labelCount = dis.readShort();
					short polygonCount = dis.readShort();
					short outlineCount = dis.readShort();
					places.count = dis.readShort();
					
					ResourceLoader.log("Header: " + mapTitle + " np:" + pointCount + " nl:" + map.segmentCount
							+ " nw:" + map.labelCount + " nply:" + polygonCount + " nPlace:" + places.count);
					
					// Any count read as negative aborts the load before an array is sized with it.
					if ((pointCount < 0) || (map.segmentCount < 0) || (map.labelCount < 0)
							|| (polygonCount < 0) || (outlineCount < 0) || (places.count < 0)) 
					{
						dis.close();
						ResourceLoader.log("test0...error");
						AppState.controller.showMessage("Loi file du lieu");
						return;
					}
					
					nodeX = new short[pointCount];
					nodeY = new short[pointCount];
					// This must run after the counts are set. labelOffsets has to hold labelCount
					// + 1 entries for the closing entry written after the label loop.
					map.allocate();
					places.names = new String[places.count];
					places.types = new byte[places.count];
					places.xCoords = new short[places.count];
					places.yCoords = new short[places.count];
					
					// Each section ends with the byte 123. A mismatch means the data disagrees
					// with the counts, so the stream is closed, a message is shown and the load
					// stops.
					if (dis.readByte() != 123) 
					{
						dis.close();
						ResourceLoader.log("test1...error");
						AppState.controller.showMessage("Loi file du lieu");
						return;
					}
					
					loadStep = 5;
					int i;
					// Each segment is stored as a start node index, an end node index and one flag
					// byte.
					for (i = 0; i < map.segmentCount; i++) 
					{
						map.startNodes[i] = dis.readShort();
						map.endNodes[i] = dis.readShort();
						map.segmentFlags[i] = dis.readByte();
					}
					
					if (dis.readByte() != 123) 
					{
						dis.close();
						ResourceLoader.log("test2...error");
						AppState.controller.showMessage("Loi file du lieu");
						return;
					}

					loadStep = 20;
					for (i = 0; i < pointCount; i++) 
					{
						nodeX[i] = dis.readShort();
						nodeY[i] = dis.readShort();
					}
					if (dis.readByte() != 123) 
					{
						dis.close();
						ResourceLoader.log("test3...error");
						AppState.controller.showMessage("Loi file du lieu");
						return;
					}
					
					loadStep = 40;
					for (i = 0; i < map.labelCount; i++) 
					{
						short labelStart = dis.readShort();
						// A label's first segment index may equal segmentCount, which leaves that
						// label with no segments.
						if ((labelStart < 0) || (labelStart > map.segmentCount)) 
						{
							dis.close();
							ResourceLoader.log("test4...error");
							AppState.controller.showMessage("Loi file du lieu");
							return;
						}
						map.labelOffsets[i] = labelStart;
					}
					// After the loop i equals labelCount, so this closing entry gives the last
					// label an upper bound at index labelCount, just as label k is bounded by
					// entry k + 1.
					map.labelOffsets[i] = map.segmentCount; // Vì chỉ duyệt đến g nên phải thêm phần tử cuối
					if (dis.readByte() != 123) 
					{
						dis.close();
						ResourceLoader.log("test4...error");
						AppState.controller.showMessage("Loi file du lieu");
						return;
					}

					loadStep = 60;
					// Polygons go to areaMesh one at a time, with its total restarted from zero.
					// Each polygon is a color index byte, a node count and that many node indices.
					areaMesh.polygonTotal = 0;
					byte colorIndex;
					for (i = 0; i < polygonCount; i++) 
					{
						colorIndex = dis.readByte();
						short[] polygonNodes = new short[dis.readShort()];
						for (int j = 0; j < polygonNodes.length; j++) 
						{
							polygonNodes[j] = dis.readShort();
						}
						areaMesh.addPolygon(polygonNodes, colorIndex);
					}
					
					// The outline is a flat list of node indices, with no sentinel byte before it.
					areaMesh.outlineNodes = new short[outlineCount];
					for (i = 0; i < outlineCount; i++) 
					{
						areaMesh.outlineNodes[i] = dis.readShort();
					}
					
					// Roads, nodes and areas are complete here. The view is centered on map
					// coordinate 0,0 and marked drawable as state 1 while places and names are
					// still loading.
					centerOn(0, 0);
					map.rescale();
					loadState = 1;
					dirty = true;
					
					if (dis.readByte() != 123) 
					{
						dis.close();
						ResourceLoader.log("test5...error");
						AppState.controller.showMessage("Loi file du lieu");
						return;
					}

					loadStep = 80;
					// Each place record holds a type byte and x, y shorts; the names follow later
					// as a separate block in the same order.
					for (i = 0; i < places.count; i++) 
					{
						
						places.types[i] = dis.readByte();
						
						places.xCoords[i] = dis.readShort();
						places.yCoords[i] = dis.readShort();
						
					}
					
					for (i = 0; i < places.count; i++) 
					{
						String placeName = readString(dis);
						if (Strings.textMode == 1) 
						{
							placeName = ResourceLoader.toTextModeOne(placeName);
						}
						if (Strings.textMode == 2) 
						{
							placeName = ResourceLoader.toTextModeTwo(placeName);
						}
						// A name equal to the previous one reuses the earlier String object, so
						// runs of repeated names share storage.
						if (placeName.compareTo(lastname) != 0) 
						{
							places.names[i] = placeName;
							lastname = placeName;
						}
						else 
						{
							places.names[i] = lastname;
						}
					}
					for (i = 0; i < map.labelCount; i++) 
					{
						map.labels[i] = readString(dis);
						if (Strings.textMode == 1) 
						{
							map.labels[i] = ResourceLoader.toTextModeOne(map.labels[i]);
						}
						else if (Strings.textMode == 2) 
						{
							map.labels[i] = ResourceLoader.toTextModeTwo(map.labels[i]);
						}
						
					}
					
					// This runs only after the names, types and coordinates of all places are
					// filled.
					places.loadPlaces();
					loadStep = 100;
					
					if (dis.readByte() != 123) 
					{
						dis.close();
						ResourceLoader.log("test6...error");
						AppState.controller.showMessage("Loi file du lieu");
						return;
					}
					
					dis.close();
					System.gc();
					
					// State 2 is reached only when every section and the last sentinel byte were
					// read.
					loadState = 2;
				}
				else
				{
					dis.close();
					return;
				}
			} 
			catch (Exception e) 
			{
				// Read errors, including a truncated file, land here. loadState keeps whatever
				// level was reached, 0 or 1.
				AppState.controller.showMessageOn(e.toString(), host);
				e.printStackTrace();
				try { dis.close(); } catch (Exception x) { }
			}
			
			// This is reached after a successful load or a caught exception, but not after the
			// early returns above.
			dirty = true;
			ResourceLoader.log("free:" + Runtime.getRuntime().freeMemory());
		}
	}
	
	/**
	 * Strings are stored as an unsigned length byte (0 to 255) followed by that many bytes. The
	 * bytes pass through ResourceLoader.decode in place before being converted with
	 * ResourceLoader.encoding.
	 */
	private static String readString(DataInputStream dis) throws IOException 
	{
		byte[] bts = new byte[dis.readUnsignedByte()];
		dis.readFully(bts);
		ResourceLoader.decode(bts);
		return new String(bts, ResourceLoader.encoding);
	}
	
	/**
	 * Ham update toa do man hinh MapView
	 * 
	 */
	public final void update() 
	{	
		// Update pitch
		if (panning && (pitch > 300)) 
		{
			// In panning mode the pitch drops by 5 per call until it reaches 300; from 355 that
			// takes 11 calls, each forcing a rerender.
			pitch -= 5;
			dirty = true;
		}
		if (angle != targetAngle) 
		{
			// A difference under 5, or of 355 or more (the wrap case, such as 357 to 0), snaps
			// straight to the target.
			if ((Math.abs(angle - targetAngle) < 5) || (Math.abs(angle - targetAngle) >= 355)) 
			{
				angle = targetAngle;
			} 
			else if (((targetAngle > angle) && ((targetAngle - angle) < 180))
					|| ((targetAngle - angle) < -180)) 
			{
				// Steps 5 degrees the shorter way round. For example, angle 350 with target 10 has
				// target - angle = -340, so the angle moves to 355, 0, 5 and then 10 over four
				// calls.
				angle = (angle + 5) % 360;
			} 
			else 
			{
				// Adding 360 before the modulo keeps the result within 0 to 359 when stepping
				// below 0.
				angle = (360 + angle - 5) % 360;
			}
			
			// Tinh lai toa do theo goc quay moi
			pixelX = screenX(centerX, centerY);
			// The centered map point is reprojected under the new angle so it stays in the middle.
			// Setting drawX and drawY to the new offset makes paint show the old buffer unshifted
			// until renderBuffer sees the changed angle.
			pixelY = screenY(centerX, centerY);
			offsetX = pixelX - (viewWidth / 2);
			offsetY = pixelY - (viewHeight / 2);		
			drawX = offsetX;
			drawY = offsetY;
			host.dirty = true;		
		} 
		
		// Update tao trang thai animation
		if (animIndex > -1) 
		{
			// A route cleared during animation stops the animation.
			if (map.pathNodes == null) 
			{
				animIndex = -1;
			} 
			else 
			{
				if (animIndex >= 0) 
				{
					// Advances by a zoom-dependent number of map units, from 100 at zoom 0 down to
					// 4 at zoom 6.
					stepProgress += stepSizes[zoom];
					if (stepProgress >= stepLength) 
					{
						stepProgress = 0;
						// animIndex counts down, so pathNodes is walked from its last entry toward
						// index 0. The final segment runs from pathNodes[0] to map.endX, endY.
						animIndex--;
						ResourceLoader.log("animation path: " + animIndex);
						if (animIndex != -1) 
						{
							segStartX = nodeX[map.pathNodes
									[animIndex]];
							segStartY = nodeY[map.pathNodes
									[animIndex]];
							if (animIndex > 0) 
							{
								segEndX = nodeX[map.pathNodes
										[animIndex - 1]];
								segEndY = nodeY[map.pathNodes
										[animIndex - 1]];
							} 
							else 
							{
								segEndX = map.endX;
								segEndY = map.endY;
							}
							segDx = segEndX - segStartX;
							segDy = segEndY - segStartY;
							// Length and heading are fixed per segment. A zero-length segment gets
							// stepLength 0 and is passed on the next call, because the progress is
							// already at least 0.
							stepLength = ResourceLoader.sqrt((segDx * segDx) + (segDy * segDy));
							segAngle = ResourceLoader.angleOf(segDx, segDy);
						}
					}
					if (animIndex > -1 && stepLength > 0) 
					{
						// This is linear interpolation along the segment. With segDx 300, segDy
						// 400, stepLength 500 and progress 150, the point lies 90, 120 from the
						// segment start.
						curX = segStartX + (((stepProgress * segDx) / stepLength));
						curY = segStartY + (((stepProgress * segDy) / stepLength));
					}
				}
				if (autoRotate) 
				{
					// Converts the segment heading into a view angle within 0 to 359: heading 90
					// gives 0 and heading 0 gives 90.
					targetAngle = (450 - segAngle) % 360;
				}
				// centerOn also moves the cursor to the view center, so this happens on every
				// animation tick.
				centerOn(curX, curY);
			}
			host.dirty = true;
		}
	}

	/**
	 * Ham ve MapView
	 */
	public final void paint(Graphics graphics) 
	{
		graphics.setColor(0xeeeeee);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		
		// Before any data is loaded, only the background is shown.
		if (loadState == 0) 
		{
			return;
		}
		
		// Drawing at drawX minus offsetX shifts the last rendered buffer by however far the view
		// has moved since then, so a pan shows before renderBuffer runs again.
		graphics.translate(-offsetX, -offsetY);
		graphics.drawImage(buffer, drawX, drawY, 0);
		
		if (panning) 
		{
			// Moves the origin to the view center, the same shift renderBuffer applies in panning
			// mode.
			graphics.translate((viewWidth / 2) - graphics.getTranslateX(), (viewHeight / 2) - graphics.getTranslateY());
		}

		graphics.setColor(0xff0000);
		if (GpsTracker.gpsOn) 
		{
			AppState.gps.drawTrack(graphics);
		}
	}


	public final void drawRegion(int sx, int sy, Graphics graphics) 
	{
		// Shows the buffer moved by the distance from the cursor to sx, sy, plus any pan not yet
		// rendered. tx and ty are both 0 when the point is the cursor and the buffer is current.
		int tx = (sx - AppState.cursorX) - (offsetX - drawX);
		int ty = (sy - AppState.cursorY) - (offsetY - drawY);
		graphics.setColor(0xeeeeee);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		graphics.drawImage(buffer, tx, ty, 0);
	}

	/**
	 * Ham cho noi dung ve buffer
	 */
	public final void renderBuffer() 
	{
		// Skips the redraw when offset, angle and dirty are unchanged since the last render. pan
		// and update rely on this check rather than setting dirty.
		if ((drawX == offsetX) && (drawY == offsetY) && (lastAngle == angle) && !dirty) 
		{
			return;
		}
		
		long startTime = System.currentTimeMillis();
		
		// The drawing radius in map units halves with each zoom level, from 10240 at zoom 0 to 160
		// at zoom 6.
		int reach = 10240 >> zoom;
		Graphics g = buffer.getGraphics();
		
		int ox = offsetX;
		int oy = offsetY;
		// Graphics.translate adds to the current translation, so that translation is subtracted
		// first. This places buffer pixel 0,0 at map-pixel ox, oy whatever earlier calls did.
		g.translate(-ox - g.getTranslateX(), -oy - g.getTranslateY());
		g.setClip(ox, oy, bufferWidth, bufferHeight);
		g.setColor(0xeeeeee);
		g.fillRect(ox, oy, bufferWidth, bufferHeight);
		g.setColor(0xdaebb8);
		g.fillRect(ox, oy, bufferWidth, bufferHeight);
		
		if (panning) 
		{
			// In panning mode the origin moves to the buffer center, the same shift paint applies.
			g.translate((viewWidth / 2) - g.getTranslateX(), (viewHeight / 2) - g.getTranslateY());
		}

		// Ve lop nen va lop hinh anh ban do
		
		// Ve lop nen
		if(showTiles) 
			areaMesh.drawTriangles(centerX, centerY, reach, g);
		
		// Ve ban do
		map.selectAndDraw(centerX, centerY, reach, g);

		// Ve vien trong ban do
		if (zoom < 3) 
		{
			// The outline is drawn only at zoom 0 to 2.
			areaMesh.drawOutline(g);
		}
		
		// Ve bau troi khi muon quan sat theo chieu doc
		if (panning) 
		{
			g.setColor(0x44cbff);
			try 
			{
				// perspectiveOffset throws when its divisor is not positive, and the catch then
				// leaves out the sky band.
				int horizonY = perspectiveOffset(-viewHeight << 1);
				g.fillRect(-viewWidth / 2, -viewHeight / 2, viewWidth, (viewHeight / 2) + horizonY);
				g.setColor(0xa7e2dd);
				g.fillRect(-viewWidth / 2, horizonY, viewWidth, 10);
			} catch (Exception ex) {}
		}
		
		// Ve cac diem dac biet (Poi)
		places.drawPlaces(reach, g);
		
		// Ve cac duong di maarkers
		if (map.startIndex != -1) 
		{
			// A value of -1 means no start point is set; endIndex below follows the same rule.
			map.drawStartMarker(g);
		}
		if (map.endIndex != -1) 
		{
			map.drawEndMarker(g);
		}
		
		// Recording what was drawn lets the next call skip work and lets paint shift the buffer by
		// later pans.
		drawX = ox;
		drawY = oy;
		lastAngle = angle;
		dirty = false;
		long renderTime = System.currentTimeMillis() - startTime;
		// A render above 500 ms sets slowRender and one below 100 ms clears it. Times in between
		// keep the previous value, so the flag does not flip on every render.
		if (renderTime > 500L) 
		{
			AppState.slowRender = true;
		}
		if (renderTime < 100) 
		{
			AppState.slowRender = false;
		}
		ResourceLoader.log("make buffer: " + renderTime + " ms");
		host.dirty = true;
	}

	public final int perspectiveScale(int x, int y) 
	{
		// Scales x by viewDistance / (viewDistance + y * sin(pitch) / 1024), in fixed point with
		// the sine scaled by 1024 as in screenX. With y 0 the divisor is viewDistance << 10 and x
		// comes back unchanged.
		int div = (viewDistance << 10) + (y * ResourceLoader.sin(pitch));
		if (div > 0) 
		{
			return ((viewDistance * x) << 10) / div;
		}
		// A zero or negative divisor throws a RuntimeException instead of dividing.
		throw new RuntimeException();
	}

	public final int perspectiveOffset(int x) 
	{
		// Uses the same divisor as perspectiveScale, with x also standing in as depth. The result
		// is multiplied by cos(pitch) with no shift, so x 0 yields 0.
		int div = (viewDistance << 10) + (x * ResourceLoader.sin(pitch));
		if (div > 0) 
		{
			return ((viewDistance * x) * ResourceLoader.cos(pitch)) / div;
		}
		throw new RuntimeException();
	}

	/**
	 * Ham chuyen toa do sang toa do ban do
	 */
	public static int toWorldX(int x) 
	{

		// Divides by 100000 / scale in integer arithmetic, so scale must be between 1 and 100000.
		// For example, scale 1000 gives a divisor of 100, and x 123456 becomes 1234 minus originX.
		return (x / (100000 / scale)) - originX;
	}

	public static int toWorldY(int y) 
	{

		return (y / (100000 / scale)) - originY;
	}

	// ------------------------------------------------------
	public final int screenX(int x, int y) 
	{
		// Rotates by angle with sine and cosine scaled by 1024, then multiplies by 2^zoom / 64, so
		// zoom 6 gives one pixel per map unit. For example, x 640 at zoom 2 and angle 0 gives 40.
		if (angle != 0) 
		{
			return ((ResourceLoader.cos(angle) * x - ResourceLoader.sin(angle) * y) >> 10)
					<< zoom >> 6;
		}
		return ((x << zoom) >> 6);
	}

	public final int screenY(int x, int y) 
	{
		if (angle != 0) 
		{
			return (-(ResourceLoader.sin(angle) * x + ResourceLoader.cos(angle) * y) >> 10)
					<< zoom >> 6;
		}
		// Y is negated so that larger map y values appear higher on the screen.
		return (-y << zoom) >> 6;
	}
	// ----------------------------------------------------------------------------------------
	public final int nodeScreenX(int i) 
	{
		return screenX(nodeX[i], nodeY[i]);
	}

	public final int nodeScreenY(int i) 
	{
		return screenY(nodeX[i], nodeY[i]);
	}

	/**
	 * The rotate-and-flip matrix of screenX and screenY is its own inverse, so the same formula
	 * undoes it. The >> 4 equals >> 10 then << 6, which reverses the 1/64 scale, and >> zoom
	 * removes the zoom; screen x 40 at zoom 2 maps back to 640.
	 */
	public final int inverseX(int x, int y) 
	{
		if (angle != 0) 
		{
			return ((ResourceLoader.cos(angle) * x - ResourceLoader.sin(angle) * y) >> 4) >> zoom;
		}
		return ((x << 6) >> zoom);
	}

	public final int inverseY(int x, int y) 
	{
		if (angle != 0) 
		{
			return (-(ResourceLoader.sin(angle) * x + ResourceLoader.cos(angle) * y) >> 4) >> zoom;
		}
		return (-y << 6) >> zoom;
	}
	// ---------------------------------------------------
	public static int distance(int sx, int sy, int dx, int dy) 
	{
		// Each axis difference is multiplied by its own factor and divided by scale before taking
		// the Euclidean length. The products stay within int only while each difference is below
		// about 19,400 units.
		dy = ((dy - sy) * 110649) / scale;
		dx = ((dx - sx) * 107551) / scale;
		return ResourceLoader.sqrt((dx * dx) + (dy * dy));
	}

	public final int nodeDistance(int i, int j) 
	{
		return distance(nodeX[i], nodeY[i], nodeX[j], nodeY[j]);
	}

	public final void rotate(int delta) 
	{
		// Adding 360 keeps the result within 0 to 359 for deltas down to -360; for example, 10
		// with delta -20 gives 350.
		targetAngle = (360 + targetAngle + delta) % 360;
	}

	/**
	 * Ham xu ly su kien ban phim
	 * 
	 * @param keyCode
	 */
	public final void handleKey(int keyCode) 
	{
		if ((keyCode == '1') || (keyCode == AppState.keyMap[1])) 
		{
			int mx = AppState.cursorX;
			int my = AppState.cursorY;

			// At the deepest zoom this key switches to the tilted panning view. It starts from
			// pitch 355, which update lowers to 300.
			if (zoom >= 6) 
			{
				if (!panning) 
				{
					centerOn(centerX, centerY);
					pitch = 355;
					panning = true;
					dirty = true;
				}
			}
			else
			{
				// Zooms in around the cursor. The map point under the cursor is found, zoom is
				// raised and the offset moved so that point projects to the same screen spot; map
				// x 640 sits at 40 on zoom 2 and 80 on zoom 3, so offsetX becomes 80 minus
				// cursorX.
				int cx = inverseX(offsetX + mx, offsetY + my);
				int cy = inverseY(offsetX + mx, offsetY + my);
				zoom++;
				ResourceLoader.log("zoom=" + zoom);
				int zoomedX = screenX(cx, cy);
				int zoomedY = screenY(cx, cy);
				// (offsetX - zoomedX) + mx equals the old offset minus the new one. drawX -
				// offsetX therefore stays the same, and paint keeps the old buffer in place until
				// it is re-rendered.
				drawX -= (offsetX - zoomedX) + mx;
				drawY -= (offsetY - zoomedY) + my;
				offsetX = zoomedX - mx;
				offsetY = zoomedY - my;
				map.rescale();
				
				// The center is recomputed from the new offset, because zooming around the cursor
				// moves it unless the cursor sits at the view center.
				pixelX = offsetX + (viewWidth / 2);
				pixelY = offsetY + (viewHeight / 2);
				centerX = inverseX(pixelX, pixelY);
				centerY = inverseY(pixelX, pixelY);
				map.nearestIndex = -1;
				dirty = true;
			}
		}
		
		if ((keyCode == '3') || (keyCode == AppState.keyMap[3])) 
		{
			int mx = AppState.cursorX;
			int my = AppState.cursorY;

			// Key 3 first leaves panning mode. Only a later press zooms out, and zoom 0 is the
			// floor.
			if (panning) 
			{
				panning = false;
				dirty = true;
			}
			else if (zoom > 0) 
			{
				int cx = inverseX(offsetX + mx, offsetY + my);
				int cy = inverseY(offsetX + mx, offsetY + my);
				zoom--;
				ResourceLoader.log("zoom=" + zoom);
				int zoomedX = screenX(cx, cy);
				int zoomedY = screenY(cx, cy);
				drawX -= (offsetX - zoomedX) + mx;
				drawY -= (offsetY - zoomedY) + my;
				offsetX = zoomedX - mx;
				offsetY = zoomedY - my;
				map.rescale();
				
				pixelX = offsetX + (viewWidth / 2);
				pixelY = offsetY + (viewHeight / 2);
				centerX = inverseX(pixelX, pixelY);
				centerY = inverseY(pixelX, pixelY);
				map.nearestIndex = -1;
				dirty = true; 
			}
		}
		
		if ((keyCode == '*') || (keyCode == AppState.keyMap[10])) 
		{
			if (animIndex > -1) 
			{
				// During animation this jumps to the end of the current segment, so the next
				// update moves on to the following one.
				stepProgress = stepLength;
			} 
			else 
			{
				map.setStartNode();
			}
		}
		if ((keyCode == '#') || (keyCode == AppState.keyMap[11])) 
		{
			if (animIndex > -1) 
			{
				// During animation this stops it; otherwise it sets the route end.
				animIndex = -1;
			} 
			else 
			{
				map.setEndNode();
			}
		}
		if ((keyCode == '0') || (keyCode == AppState.keyMap[0])) 
		{
			resetView();
		}
		if ((keyCode == '5') || (keyCode == AppState.keyMap[5])) 
		{
			// The first press restores north-up at once, setting both the target and the current
			// angle and keeping the same center. Pressed again with no rotation, it zooms out
			// fully and recenters on map coordinate 0,0.
			if (angle != 0) 
			{
				targetAngle = 0;
				angle = 0;
				centerOn(centerX, centerY);
			} 
			else 
			{
				zoom = 0;
				panning = false;
				
				map.rescale();
				
				centerOn(0, 0);
			}
			dirty = true;
		}
		if (keyCode == -5) 
		{
			// Passes the cursor position in map-pixel space, which is the offset plus the cursor.
			places.openPlaceAt(offsetX + AppState.cursorX, offsetY + AppState.cursorY);
		}
	}
	
	/**
	 * Ham reset MapView
	 *
	 */
	public final void resetView() 
	{
		// Clears the route endpoints, path, route text and selections and hides the info display;
		// the view position and zoom are left as they are.
		map.startIndex = -1;
		map.endIndex = -1;
		map.pathNodes = null;
		map.routeText = null;
		map.selectedIndex  = -1;
		places.selectedType = -1;
		places.targetPlace = null;
		places.nearCount = 0;
		host.hud.showInfo = false;
		dirty = true;
	}

	/**
	 *Ham xu ly su kien tren man hinh
	 */
	public final void handleTap() 
	{
		// The tap point is taken into map-pixel space by adding the offset. Place info is tried
		// only above zoom 1, and map selection runs when no place info was shown.
		int lx = offsetX + AppState.cursorX;
		int ly = offsetY + AppState.cursorY;
		map.nearestIndex = -1;
		boolean tipShown = false;
		
		if (zoom > 1) 
		{
			tipShown = places.showInfoAt(lx, ly);
		}
		if (!tipShown) 
		{
			map.selectAt(lx, ly);
		}
	}

	/**
	 * Ham pan maps
	 * 
	 * @param deltaX
	 * @param deltaY
	 */
	public final void pan(int deltaX, int deltaY) 
	{
		// Moves the view by pixels and derives the new center from that. Only host.dirty is set,
		// because renderBuffer already redraws when offsetX differs from drawX.
		offsetX += deltaX;
		offsetY += deltaY;		
		pixelX = offsetX + (viewWidth / 2);
		pixelY = offsetY + (viewHeight / 2);
		centerX = inverseX(pixelX, pixelY);
		centerY = inverseY(pixelX, pixelY);
		map.nearestIndex = -1;
		host.dirty = true;		
	}

	/**
	 * Ham center maps
	 * 
	 * @param x
	 * @param y
	 */
	public final void centerOn(int x, int y) 
	{
		pixelX = screenX(x, y); // Toa do diem muon center
		pixelY = screenY(x, y);
		centerX = x;
		centerY = y;
		// Places the projected point in the middle of the view and then moves the cursor there.
		offsetX = pixelX - (viewWidth / 2);
		offsetY = pixelY - (viewHeight / 2);
		map.nearestIndex = -1;
		host.updateCursor(viewWidth / 2, viewHeight / 2);
	}

	/**
	 * Ham bat dau animation duong di
	 *  
	 */
	public final void startAnimation() 
	{
		ResourceLoader.log("animation path");
		// A call while animating stops the animation, so the same action toggles playback.
		if (animIndex > -1) 
		{
			animIndex = -1;
			return;
		}
		if (map.pathNodes != null) 
		{
			stepProgress = 0;
			// The animation starts at pathLength and counts down. The first segment runs from the
			// route start map.startX, startY to pathNodes[pathLength - 1], or straight to the end
			// point when the path has no nodes.
			animIndex = map.pathLength;
			curX = segStartX = map.startX;
			curY = segStartY = map.startY;
			if (animIndex > 0) 
			{
				segEndX = nodeX[map.pathNodes
						[animIndex - 1]];
				segEndY = nodeY[map.pathNodes
						[animIndex - 1]];
			} 
			else 
			{
				segEndX = map.endX;
				segEndY = map.endY;
			}
			segDx = segEndX - segStartX;
			segDy = segEndY - segStartY;
			stepLength = ResourceLoader.sqrt((segDx * segDx) + (segDy * segDy));
			segAngle = ResourceLoader.angleOf(segDx, segDy);
		}
	}

	/**
	 * Ham push SMS Point 
	 * 
	 * @param msg
	 * @param from
	 */
	public final void handleSms(byte[] msg, String from) 
	{
		// Messages shorter than 8 bytes are ignored. The first 8 bytes hold x and y as ints, and
		// the rest is text in the platform default charset.
		if (msg.length < 8) 
		{
			return;
		}
		
		int x = ResourceLoader.readInt(0, msg);
		int y = ResourceLoader.readInt(4, msg);
		String smsText = new String(msg, 8, msg.length - 8);		
		// The message is stored as a place of type 2, named with the sender and the text.
		places.addPlace(from + '\n' + smsText, "", "", "", "", "", x, y, (byte) 2);
		
		// x and y are in the same absolute system as originX and originY, so subtracting the
		// origin gives view map coordinates.
		centerOn(x - originX, y - originY); // Di toi to do SMS
		MMap.display.vibrate(1000); 
		ResourceLoader.log("SMS Pos " + x + " , " + y + " , " + smsText);
	}
	
	public final void unload()
	{
		// Drops the node data and empties the helpers. loadState 0 makes paint show only the
		// background until loadMap runs again.
		nodeX = null;
		nodeY = null;
		map.reset();
		places.reset();
		areaMesh.triangleCount = 0;
		areaMesh.polygonTotal = 0;
		areaMesh.outlineNodes = null;
		loadState = 0;
		System.gc();
	}
	
	// Toa do cac node ma MapView se load
		public short[] nodeX; //x 
		public short[] nodeY; //y
		/**
		 * This is the node count from the file header. nodeX and nodeY are sized to it and indexed
		 * by segment endpoints, polygon and outline entries and pathNodes.
		 */
		public short pointCount;
}
