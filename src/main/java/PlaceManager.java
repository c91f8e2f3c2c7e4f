/*
 * Keeps and draws two sets of map places. Bulk places live in parallel arrays (xCoords, yCoords,
 * types, names, count) in map coordinates; user places are Place objects in a Vector, held in
 * scaled latitude and longitude and saved in the "myplace" record store. drawPlaces remembers the
 * bulk places it drew in visibleIndexes, and showInfoAt hit-tests against that list, so it
 * reflects the last draw. listNames sets selectedType, used by drawPlaces and gotoPlace, and
 * searchNearby fills nearIndexes, which drawing and hit-testing add on top of the type filter.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PlaceManager {
    /**
     * Projects bulk place i to the screen; while panning, the point is further mapped through
     * perspectiveScale and perspectiveOffset relative to pixelX and pixelY, and a failure there
     * skips the place. Type 29, and any type whose typeIcons entry is negative, is drawn as its
     * name instead of a 16 by 16 icon.
     */
    private void drawPlace(int i, Graphics g)
    {
        int x = canvas.screenX(xCoords[i], yCoords[i]);
        int y = canvas.screenY(xCoords[i], yCoords[i]);
        if (canvas.panning) {
            try {
                x = canvas.perspectiveScale(x - canvas.pixelX, y - canvas.pixelY);
                y = canvas.perspectiveOffset(y - canvas.pixelY);
            }
            catch (Exception e) {return;}
            // While panning, icons sit with their bottom edge on the point (y - 16) and labels use
            // a BOTTOM anchor, so the marker stands above the place; otherwise icons are centred
            // (x - 8, y - 8) and labels sit on their baseline.
            switch (types[i])
            {
                case 29:
                    g.setFont(ResourceLoader.labelFont);
                    ResourceLoader.drawText(names[i], x, y, Graphics.BOTTOM | Graphics.HCENTER, 0x555555, 0xffffff, g);
                    break;
                default:
                    if (typeIcons[types[i]] >= 0)
                        placeIcon.drawFrame(typeIcons[types[i]], x - 8, y - 16, 0, g);
                    else
                    {
                        g.setFont(ResourceLoader.labelFont);
                        ResourceLoader.drawText(names[i], x, y, Graphics.BOTTOM | Graphics.HCENTER, 0x555555, 0xffffff, g);
                    }
                    break;
            }
        }
        else
            switch (types[i])
            {
                case 29:
                    g.setFont(ResourceLoader.labelFont);
                    ResourceLoader.drawText(names[i], x, y, Graphics.BASELINE | Graphics.HCENTER, 0x555555, 0xffffff, g);
                    break;
                default:
                    if (typeIcons[types[i]] >= 0)
                        placeIcon.drawFrame(typeIcons[types[i]], x - 8, y - 8, 0, g);
                    else
                    {
                        g.setFont(ResourceLoader.labelFont);
                        ResourceLoader.drawText(names[i], x, y, Graphics.BASELINE | Graphics.HCENTER, 0x555555, 0xffffff, g);
                    }
                    break;
            }
    }

    public PlaceManager(MapView canvas) {
        // Indexed by place type: each entry is the frame of place.png drawn for that type, and -1
        // means the name is drawn instead.
        typeIcons = new byte[] {
            0, 1, 2, 2, 3, 4, 5, 6, 7, 8, 8, 8, 9, 10, 11, 12,
            13, 14, 15, 16, 22, 22, 17, 18, 19, 20, 21, 22, 22, -1, 0,
            };

    	places = new Vector();
        // Up to 100 search results are kept; searchNearby stops adding at that size.
        nearIndexes = new int[100];
        nearCount = 0;
        storeName = "myplace";
        selectedType = -1;
        targetPlace = null;
        this.canvas = canvas;
        PlaceManager.instance = this;
        placeIcon = new FrameStrip(ResourceLoader.loadImage("/place.png"), 16, 16);
        count = 0;
    }

    public String[] names;
    /**
     * Drops the bulk arrays and search results but keeps the user places.
     */
    public void reset()
    {
        types = null;
        names = null;
        xCoords = null;
        yCoords = null;
        count = 0;
        nearCount = 0;
    }

    // Loaded place data
    public short[] xCoords;
    public short[] yCoords;
    public byte[] types;
    public int count;
    static public int typeCount = 34;
    /**
     * Holds at most 50 bulk places from the last drawPlaces call; further matches in that frame
     * are not drawn.
     */
    private int[] visibleIndexes = new int[50];
    private int visibleCount;
    public byte[] typeIcons;
    public static boolean[] typeVisible = new boolean[typeCount];

    public final void drawPlaces(int updateRadius, Graphics g)
    {
        // The box is in map coordinates around the canvas centre; a place passes when its type is
        // visible or equals the type last listed, and it lies inside the box, edges included.
        int lowX = canvas.centerX - updateRadius;
        int highX = canvas.centerX + updateRadius;
        int lowY = canvas.centerY - updateRadius;
        int highY = canvas.centerY + updateRadius;
        visibleCount = 0;
        for (int i = 0; i < count; i++)
            if ((typeVisible[types[i]] || types[i] == selectedType) &&
                    xCoords[i] >= lowX && yCoords[i] >= lowY && xCoords[i] <= highX && yCoords[i] <= highY)
            {
                visibleIndexes[visibleCount ++] = i;
                if (visibleCount >= visibleIndexes.length)
                    break;
            }

        for (int j = 0; j < visibleCount; j++)
            drawPlace(visibleIndexes[j], g);

        // Search results are drawn after the filtered places and user places last, so later groups
        // appear on top.
        for (int k = 0; k < nearCount; k++)
            drawPlace(nearIndexes[k], g);

        for (int l = 0; l < places.size(); l++)
        {
            Place p = (Place)places.elementAt(l);
            // User places convert to map coordinates by dividing by 100000 / scale and subtracting
            // the origin; with scale 4 the divisor is 25000, so latitude 1000000 gives 40 -
            // originX, with integer division dropping any remainder.
            int px = p.latitude / (100000 / MapView.scale) - MapView.originX;
            int py = p.longitude / (100000 / MapView.scale) - MapView.originY;
            int x = canvas.screenX(px, py);
            int y = canvas.screenY(px, py);
            placeIcon.drawFrame(Place.formatIcons[p.format], x - 8, y - 8, 0, g);
        }
    }

    public byte selectedType;
    public final boolean showInfoAt(int screenX, int screenY)
    {
        String tipText = "";
        int tipX = screenX;
        int tipY = screenY;
        int x, y;
        // User places are checked last to first, so where they overlap the one drawn on top wins;
        // a hit within 7 pixels shows its title and each non-empty address, name and phone on its
        // own line.
        for (int l = places.size() - 1; l >= 0; l--){
                Place p = (Place)places.elementAt(l);
            int px = p.latitude / (100000 / MapView.scale) - MapView.originX;
            int py = p.longitude / (100000 / MapView.scale) - MapView.originY;
            x = canvas.screenX(px, py);
            y = canvas.screenY(px, py);
            if (Math.abs(screenX - x) <= 7 && Math.abs(screenY - y) <= 7)
            {
                tipText = p.title;
                if (p.address.length() > 0) tipText += '\n' + p.address;
                if (p.name.length() > 0) tipText += '\n' + p.name;
                if (p.phone.length() > 0) tipText += '\n' + p.phone;
                AppState.tooltip.setMessage(tipText, x, y);
                return true;
            }
        }

        // Search results come next, skipping those with empty names.
        for (int k = 0; k < nearCount; k++){
            x = canvas.screenX(xCoords[nearIndexes[k]], yCoords[nearIndexes[k]]);
            y = canvas.screenY(xCoords[nearIndexes[k]], yCoords[nearIndexes[k]]);
            if (names[nearIndexes[k]].length() > 0 &&
                Math.abs(screenX - x) <= 7 && Math.abs(screenY - y) <= 7){
                AppState.tooltip.setMessage(names[nearIndexes[k]], x, y);
                return true;
            }
        }
        // Filtered places are tried last; every one within 7 pixels adds its name to the same
        // tooltip, anchored at the last one found.
        for (int k = 0; k < visibleCount; k++)
            {
                int i = visibleIndexes[k];
                x = canvas.screenX(xCoords[i], yCoords[i]);
                y = canvas.screenY(xCoords[i], yCoords[i]);
                if (Math.abs(screenX - x) <= 7 && Math.abs(screenY - y) <= 7)
                {
                    if (tipText != "")
                        tipText += '\n' + names[i];
                    else tipText = names[i];
                    tipX = x;
                    tipY = y;
                }
            }

        if (tipText != "")
        {
            AppState.tooltip.setMessage(tipText, tipX, tipY);
            return true;
        }
        AppState.tooltip.visible = false;
        return false;
    }

    private int[] nearIndexes;
    public int nearCount;
	private String storeName;
    /**
     * Type 0 stands for the user places and returns their count. For other types, consecutive
     * entries with the same name reference count once, so duplicates must be adjacent and share
     * one String object; names A, A, B, A of one type count as 3.
     */
    public final int countNames(byte type)
    {
        if (type == 0)
            return places.size();
        String lastCounted = null;
        int count = 0;
        for (int i = 0; i < this.count; i++)
            if (types[i] == type && names[i] != lastCounted)
            {
                count ++;
                lastCounted = names[i];
            }
        return count;
    }

    /**
     * Remembers the type as selectedType, which widens the draw filter and narrows gotoPlace. One
     * pass counts runs as countNames does and a second fills an array of that size; null comes
     * back when nothing matches, including type 0 with no user places.
     */
    public final String[] listNames(byte type)
    {
        String lastListed = null;
        String lastCounted = null;
        int count = 0;
        int found = 0;
        selectedType = type;

        if (type == 0)
        {
            if (places.size() == 0)
                return null;
            String[] result = new String[places.size()];
            for (int i = 0; i < places.size(); i++)
                result[i] = ((Place)places.elementAt(i)).title;
            return result;
        }

        for (int i = 0; i < this.count; i++)
        {
            if (types[i] == type && names[i] != lastCounted)
            {
                count ++;
                lastCounted = names[i];
            }
        }
        if (count == 0)
            return null;

        String[] result = new String[count];
        for (int i = 0; i < this.count; i++)
            if (types[i] == type && names[i] != lastListed)
            {
                result[found++] = names[i];
                lastListed = names[i];
            }

        ResourceLoader.log("Find place: " + type + " " + count);
        return result;
    }

    public final boolean searchNearby(String nameFilter, String typeName, int radius)
    {
        nearCount = 0;
        byte kind = -1;
        // The cursor position plus the canvas offset is mapped back to map coordinates as the
        // search centre.
        int x = canvas.offsetX + AppState.cursorX, y = canvas.offsetY + AppState.cursorY;
        int cursorMapX = canvas.inverseX(x, y), cursorMapY = canvas.inverseY(x, y);
        // A type name not found in placeTypes leaves kind at -1, which lets every type through; if
        // names repeat, the last match wins.
        for (int k = 0; k < typeCount; k++)
            if (Strings.placeTypes[k].equals(typeName))
                kind = (byte)k;
        for (int k = 0; k < count; k++){
            int dist = MapView.distance(xCoords[k], yCoords[k], cursorMapX, cursorMapY);
            // Type and distance are checked first; a non-empty name filter then needs a
            // case-insensitive substring match in the normalized name.
            if ((types[k] != kind && kind != -1) || dist > radius)
                continue;
            if (nameFilter.length() > 0){
                String name = ResourceLoader.normalize(names[k]);
                if (name.toLowerCase().indexOf(nameFilter.toLowerCase()) == -1)
                    continue;
            }
            nearIndexes[nearCount ++] = k;
            if (nearCount >= nearIndexes.length)
                break;
        }
        if (nearCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Titles are compared by reference, so the argument must be the same String the Place holds,
     * as returned by listNames for type 0.
     */
    public final Place findPlace(String title)
    {
        for (int i = 0; i < places.size(); i++)
        {
            Place p = (Place)places.elementAt(i);
            if (p.title == title)
                return p;
        }
        return null;
    }

    /**
     * A user place with the same title reference is centred first. Otherwise the bulk place of
     * selectedType whose name is that same reference and lies nearest the cursor is centred; with
     * no match the view does not move.
     */
    public final void gotoPlace(String title)
    {
        targetPlace = title;
        int cursorMapX = canvas.inverseX(canvas.offsetX + AppState.cursorX,
            canvas.offsetY + AppState.cursorY);
        int cursorMapY = canvas.inverseY(canvas.offsetX + AppState.cursorX,
            canvas.offsetY + AppState.cursorY);

        ResourceLoader.log("goto place " + title);
        int i = 0;
        for (i = 0; i < places.size(); i++)
        {
            Place p = (Place)places.elementAt(i);
            if (p.title == title)
            {
                int x = p.latitude / (100000 / MapView.scale) - MapView.originX;
                int y = p.longitude / (100000 / MapView.scale) - MapView.originY;
                canvas.centerOn(x, y);
                return;
            }
        }

        int minDistance = 0x7fffffff;
        int found = -1;
        for (i = 0; i < count; i++)
        {
            if (types[i] != selectedType || names[i] != targetPlace)
                continue;

            int dd = ResourceLoader.length(cursorMapX, cursorMapY, xCoords[i], yCoords[i]);
            if (dd < minDistance)
            {
                ResourceLoader.log("dd=" + dd);
                minDistance = dd;
                found = i;
            }
        }

        if (found != -1)
            canvas.centerOn(xCoords[found], yCoords[found]);
    }
    private Vector places;
    public String targetPlace;
    public static PlaceManager instance;

    public final void addPlace(String title, String name, String phone, String address,
        String category, String website, int latitude, int longitude, byte type)
    {
        // The new place always gets format 2 and lives only in memory; dirty makes the canvas
        // redraw.
        Place p = new Place(title, name, phone, address, category, website,
            latitude, longitude, 2);
        places.addElement(p);
        canvas.dirty = true;
    }

    public final void addPlace(Place place){
        places.addElement(place);
        canvas.dirty = true;
    }

    public FrameStrip placeIcon;

    /**
     * Drops every user place of format 3; stepping i back after a removal rechecks the element
     * that moved into slot i.
     */
    public final void removeTemporaryPlaces(byte type)
    {
        for (int i = 0; i < places.size(); i++)
        {
            Place place = (Place)places.elementAt(i);
            if (place.format == 3)
            {
                places.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * The place is listed first and taken out again if the store fails, so memory and store agree;
     * the new record id is kept in serial for later updates and deletes.
     */
    public final void insertPlace(Place place)
    {
        places.addElement(place);
        canvas.dirty = true;
        byte[] data = place.toBytes();
        RecordStore store = null;
        try{
            store = RecordStore.openRecordStore(storeName, true);
            place.serial = store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e){
            e.printStackTrace();
            places.removeElement(place);
            try{ if (store != null) store.closeRecordStore(); } catch (Exception x){}
        }
    }

    public final void removePlace(Place place){
        // A revision other than -1 keeps the place listed and rewrites its record with flags 2;
        // revision -1 removes it from both list and store.
        if (place.revision != -1){
            place.flags = 2;
            byte[] data = place.toBytes();
            try{
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                store.setRecord(place.serial, data, 0, data.length);
                store.closeRecordStore();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        } else{
        	places.removeElement(place);
            try{
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                store.deleteRecord(place.serial);
                store.closeRecordStore();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        canvas.dirty = true;
    }

    public final void saveRecord(Place place){
        // Rewrites the place's existing record, marking flags 1 unless its revision is -1.
        if (place.revision != -1)
            place.flags = 1;
        byte[] data = place.toBytes();
        RecordStore store;
        try{
            store = RecordStore.openRecordStore(storeName, true);
            store.setRecord(place.serial, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        canvas.dirty = true;
    }

    /**
     * Rebuilds the user list from the store, reading as many ids as getNumRecords reports; a
     * record readFrom rejects is deleted, and each loaded place keeps its record id in serial.
     */
    public final void loadPlaces(){
        places.removeAllElements();
        RecordStore store = null;
        RecordEnumeration records = null;
        try{
            store = RecordStore.openRecordStore(storeName, true);
            records = store.enumerateRecords(null, null, true);
            int num = store.getNumRecords();
            ResourceLoader.log("rms place num = " + num);
            for (int i = 0; i < num; i++){
                int id = records.nextRecordId();
                ResourceLoader.log("place id = " + id);
                Place p = new Place();
                if (p.readFrom(store.getRecord(id))){
                    p.serial = id;
                    places.addElement(p);
                }
                else
                    store.deleteRecord(id);
            }
            records.destroy();
            store.closeRecordStore();
        }
        catch (Exception e){
            e.printStackTrace();
            try{ if (records != null) records.destroy(); if (store != null) store.closeRecordStore(); } catch (Exception x){}
        }
    }

    private MapView canvas;
    /**
     * Opens the first user place within 8 pixels of the screen point in the record form; with no
     * hit nothing happens.
     */
    public final void openPlaceAt(int x, int y){
        for (int i = 0; i < places.size(); i++){
            Place place = (Place)places.elementAt(i);
            int sx = canvas.screenX(place.latitude / (100000 / MapView.scale) - MapView.originX, place.longitude / (100000 / MapView.scale) - MapView.originY);
            int sy = canvas.screenY(place.latitude / (100000 / MapView.scale) - MapView.originX, place.longitude / (100000 / MapView.scale) - MapView.originY);
            if (Math.abs(x - sx) <= 8 && Math.abs(y - sy) <= 8){
            	AppState.controller.recordForm.showRecord(place, false);
                return;
            }
        }
    }


}
