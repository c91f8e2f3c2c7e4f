/*
 * Holds one place record and converts it to and from a binary layout built on DataOutputStream and
 * DataInputStream. toBytes writes format, latitude, longitude, six UTF strings, revision and flags
 * in that order, and readFrom reads them back in the same order. Any field that is added or
 * reordered must change both methods together, or stored records will be misread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Place {
    public int serial;
    public int latitude;
    public int longitude;
    public String title;
    public String name;
    public String phone;
    public String address;
    public String category;
    public String website;
    public byte format;
    public int revision;
    public byte flags;
    
    public static final int[] formatIcons = new int[] {0, 0, 0, 28, 0, 24, 25};
    
    public Place() {
    }
    
    public Place(String title, String name, String phone,
                 String address, String category, String website,
                 int latitude, int longitude,
                 int format) {
        this.title = title;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.category = category;
        this.website = website;
        this.latitude = latitude;
        this.longitude = longitude;
        this.format = (byte)format;
        // A place built here starts with revision -1 and no flags; both are serialized, so
        // readFrom restores whatever revision and flags were stored.
        this.revision = -1;
        this.flags = 0;
    }
    
    /**
     * Returns false if the buffer ends early or holds malformed UTF. Fields read before the
     * failure stay overwritten, so on false the object may be partly updated.
     */
    public final boolean readFrom(byte[] buffer) {
    		ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
    		DataInputStream dis = new DataInputStream(bis);
    		try {
    			format = dis.readByte();
    			latitude = dis.readInt();
    			longitude = dis.readInt();
    			title = dis.readUTF();
    			name = dis.readUTF();
    			phone = dis.readUTF();
    			address = dis.readUTF();
    			category = dis.readUTF();
    			website = dis.readUTF();
    			revision = dis.readInt();
    			flags = dis.readByte();
    			dis.close();
    			return true;
    		}
    		catch (IOException e) {
    			try {
    				dis.close();
    			}
    			catch (IOException _e) {
    			}
    			return false;
    		}
    }

    public final byte[] toBytes() {
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(bos);
    		try {
    			dos.writeByte(format);
    			dos.writeInt(latitude);
    			dos.writeInt(longitude);
    			// Each string must be non-null, because writeUTF throws a NullPointerException
    			// that this catch does not handle. A string whose encoding exceeds 65535 bytes
    			// raises an IOException instead; it is swallowed, and only the bytes written so
    			// far are returned.
    			dos.writeUTF(title);
    			dos.writeUTF(name);
    			dos.writeUTF(phone);
    			dos.writeUTF(address);
    			dos.writeUTF(category);
    			dos.writeUTF(website);
    			dos.writeInt(revision);
    			dos.writeByte(flags);
    			dos.flush();
    			dos.close();
    		}
    		catch (IOException e) {
    		}
    		return bos.toByteArray();
    }

}
