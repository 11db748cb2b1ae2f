/*
 * Gives each tourism entity its generated id, its optimistic-lock version and its stored object
 * type. Subclasses call super.encode2 and super.decode before their own fields, so these three
 * come first in every encoding. Equality and hash here depend on id alone; Dealer, Evaluation and
 * Hostel override both.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.common.ICodecable;
import com.solvoria.common.ObjectType;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.hibernate.validator.NotNull;

@MappedSuperclass
public abstract class GeoPersistentObject implements ICodecable {

    private static final Logger logger = Logger.getLogger(GeoPersistentObject.class);

    /**
     * Starts at -1 until the persistence provider assigns a generated value; copy never transfers
     * it.
     */
    @Column(name = "id", nullable = false, updatable = false)
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Id
    private long id = -1;

    /**
     * JPA increments this on each update and checks it to detect concurrent changes to the same
     * row.
     */
    @Column(name = "version")
    @Version
    private int version = 0;

    /**
     * Stored as the constant's name rather than its ordinal; the Dealer and Hostel constructors
     * replace the E_Other default.
     */
    @Column(name = "objectType")
    @Enumerated(EnumType.STRING)
    @NotNull
    private ObjectType objectType = ObjectType.E_Other;

    @Override
    public void encode2(IoBuffer out, CharsetEncoder encoder) {
        logger.debug("encode2 " + getClass().getName());

        out.putLong(id);
        out.putInt(version);
        CodecUtils.encodeEnum(objectType, out);
    }

    @Override
    public void decode(IoBuffer in, CharsetDecoder decoder) {
        logger.debug("decode " + getClass().getName());

        id = in.getLong();
        version = in.getInt();
        objectType = CodecUtils.<ObjectType>decodeEnum(in, ObjectType.class);
    }

    protected void copy(GeoPersistentObject source) {
        /* id is skipped because it is primary key */

        version = source.version;
        objectType = source.objectType;
    }

    protected long getId() {
        return id;
    }

    protected void setId(long id) {
        this.id = id;
    }

    /**
     * Public access to the protected id, used for example by getAbstract2 to fill the summary's
     * object id.
     */
    public long getPersistentId() {
        return getId();
    }

    public void setPersistentId(long id) {
        setId(id);
    }

    /**
     * Checks only identity, null, type and id, so two unsaved objects that both still hold -1
     * compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean res = true;
        do {
            if (this == obj) break;

            if (obj == null) {
                res = false;
                break;
            }

            if (!(obj instanceof GeoPersistentObject)) {
                res = false;
                break;
            }

            GeoPersistentObject other = (GeoPersistentObject) obj;

            if (id != other.id) {
                res = false;
                break;
            }
        } while (false);
        return res;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves; the unsaved id -1 folds to 0.
        return (int) (id ^ (id >>> 32));
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }
}
