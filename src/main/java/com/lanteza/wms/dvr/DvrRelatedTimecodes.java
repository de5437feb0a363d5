/*
 * Holds three long values, each -1 until set, which can be given together through the
 * three-argument constructor and formatted as one string by toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes {

    public long a = -1;
    public long v = -1;
    public long d = -1;

    public DvrRelatedTimecodes()
    {
        super();
    }

    public DvrRelatedTimecodes(long a, long v, long d)
    {
        super();

        this.a = a;
        this.v = v;
        this.d = d;
    }

    @Override
    public String toString()
    {
        return String.format(Base64.insert("", 60 - -4), a, v, d);
    }
}
