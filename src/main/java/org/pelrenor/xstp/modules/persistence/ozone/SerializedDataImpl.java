package org.pelrenor.xstp.modules.persistence.ozone;

import java.io.Serializable;

import org.ozoneDB.OzoneObject;

/**
 *  SerializedDataImpl implements the
 *   {@link org.pelrenor.xstp.modules.persistence.ozone.SerializedData}
 *   interface for server side data stored in the
 *   Open3 OzoneDB Persistence Module.
 *
 *  @see org.pelrenor.xstp.modules.persistence.ozone.SerializedData
 */
public class SerializedDataImpl extends OzoneObject
			     implements SerializedData
{
    public static final long serialVersionUID = 1L;

    private Serializable _data;

    public SerializedDataImpl() {
	super();
    }

    public Serializable getData() {
	return _data;
    }
 
    /**
     * The _update suffix marks this setter as a write method for OzoneDB, so the new value is
     * stored with the object.
     */
    public void setData_update(Serializable data) {
	_data = data;
    }
}
