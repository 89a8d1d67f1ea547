package com.seltanex.formats;

import dev.morphia.annotations.Embedded;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Something attached to a sequence or to one of its stages that is not drawn as text, such as
 * switching on the flashing beacons. On the wire: type (unsigned byte), the length of the data
 * that follows (unsigned short), then the data; read() skips the data of types it does not know.
 * The type codes are those of JsonMessageAnnotation.
 */
@Embedded
public class Annotation
{
    public static final Annotation[] NULL_ARRAY = new Annotation[0];

    public static final int TYPE_FLASHING_BEACONS = JsonMessageAnnotation.TYPE_FLASHING_BEACONS;
    public static final int TYPE_PAGE_FLASH = JsonMessageAnnotation.TYPE_PAGE_FLASH;

    public int type;

    public Annotation() {}

    public Annotation(int type)
    {
        this.type = type;
    }

    public static Annotation read(DataInput in) throws IOException
    {
        int type = in.readUnsignedByte();
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        Annotation a;
        if (type == TYPE_FLASHING_BEACONS) {
            a = new FlashingBeaconsAnnotation(type);
        } else if (type == TYPE_PAGE_FLASH) {
            a = new PageFlashAnnotation(type, PageFlashAnnotation.DEFAULT_ON_TIME, PageFlashAnnotation.DEFAULT_OFF_TIME);
        } else {
            a = new Annotation(type);
        }
        a.readData(new DataInputStream(new ByteArrayInputStream(data)), data.length);
        return a;
    }

    public final void write(DataOutput out) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeData(new DataOutputStream(data));
        out.writeByte(type);
        out.writeShort(data.size());
        out.write(data.toByteArray());
    }

    /** Reads what writeData wrote; length is 0 for an annotation that carried only its type. */
    protected void readData(DataInput in, int length) throws IOException {}

    protected void writeData(DataOutput out) throws IOException {}

    public Annotation copy()
    {
        return new Annotation(type);
    }

    /** Annotations of one type are equal; subclasses also compare their own fields. */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof Annotation && ((Annotation) o).type == type;
    }

    @Override
    public int hashCode()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + type + ")";
    }
}
