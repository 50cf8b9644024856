package com.cydanex.protocol;

/**
 * Record ids: the top byte is the major number, the bits below it may carry a type, handle or
 * reference number.
 */
public class GallaToProtocol {

    /**
     * A header-only record sent to keep an idle link up; readers drop it.
     */
    public static final int idKeepAlive = 0x05000000;

    private GallaToProtocol(){}

    /**
     * @return the major number in place, e.g. 0x01000000 for a SignIn
     */
    public static int getMajor(int id){
        // For example 0x0100002A gives 0x01000000.
        return id & 0xFF000000;
    }

    /**
     * @return the type or handle carried under the major number
     */
    public static int getType(RecordInfo header){
        // For example id 0x0100002A gives 0x2A.
        return header.getID() & 0x00FFFFFF;
    }
}
