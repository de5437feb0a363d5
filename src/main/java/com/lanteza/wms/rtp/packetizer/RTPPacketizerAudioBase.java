/*
 * Audio packetizer base whose constructor only replaces the inherited baseType with another
 * Base64.insert result.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase {
    public RTPPacketizerAudioBase(){
        baseType = Base64.insert("~5%", -65);
    }
}
