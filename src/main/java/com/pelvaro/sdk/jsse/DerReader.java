package com.pelvaro.sdk.jsse;

/**
 * Steps through the elements inside one constructed DER element.
 */
class DerReader
{
    private byte[] data;
    private int limit;
    private int position;

    /**
     * Reads the element at offset and stands on the first element of its content.
     *
     * @param data
     *            The DER encoded data
     * @param limit
     *            The offset at which reading ends
     * @param offset
     *            The offset of the constructed element
     */
    void init( byte[] data, int limit, int offset )
    {
        this.data = data;
        this.limit = limit;
        this.position = readElement( data, offset ).contentStart();
    }

    /**
     * @return the offset of the element this reader stands on
     */
    int position()
    {
        return position;
    }

    /**
     * @return the element this reader stands on; at or past the limit, an element with tag 0 and
     *         no content
     */
    DerElement current()
    {
        if ( position >= limit )
            return new DerElement( 0, position, 0 );
        return readElement( data, position );
    }

    /**
     * Moves past the current element.
     */
    void skip()
    {
        DerElement element = current();
        position = element.contentStart() + element.contentLength();
    }

    /**
     * Reads the element at offset: a one byte identifier, then a length in the short form or in
     * the long form of up to four bytes.
     */
    static DerElement readElement( byte[] data, int offset )
    {
        int tag = data[ offset ] & 0xff;
        int length = data[ offset + 1 ] & 0xff;
        int contentStart = offset + 2;
        if ( length > 0x80 )
        {
            int lengthBytes = length & 0x7f;
            length = 0;
            for ( int i = 0 ; i < lengthBytes ; i++ )
                length = ( length << 8 ) | ( data[ contentStart + i ] & 0xff );
            contentStart += lengthBytes;
        }
        return new DerElement( tag, contentStart, length );
    }
}
