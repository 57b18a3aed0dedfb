package com.pelvaro.sdk.jsse;

/**
 * One DER element: its identifier byte and where its content lies in the data it was read from.
 */
class DerElement
{
    private final int tag;
    private final int contentStart;
    private final int contentLength;

    DerElement( int tag, int contentStart, int contentLength )
    {
        this.tag = tag;
        this.contentStart = contentStart;
        this.contentLength = contentLength;
    }

    /**
     * @return the whole identifier byte, 0 to 255
     */
    int tag()
    {
        return tag;
    }

    /**
     * @return the offset of the first content byte
     */
    int contentStart()
    {
        return contentStart;
    }

    /**
     * @return the number of content bytes
     */
    int contentLength()
    {
        return contentLength;
    }
}
