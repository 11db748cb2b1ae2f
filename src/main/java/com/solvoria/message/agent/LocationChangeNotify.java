/*
 * Notifies a location change, carrying a GPS position and a city name. After the base fields,
 * encode2 writes the position as a coded object and then the city as a coded string. decode must
 * read them back in exactly that order and casts the object back to Gps.
 */
package com.solvoria.message.agent;

import com.solvoria.common.MessageCode;
import com.solvoria.common.NotifyBase;
import com.solvoria.interface2.tourism.Gps;
import com.solvoria.message.codec.CodecUtils;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Notifies a change of location and city.
 */
public class LocationChangeNotify extends NotifyBase

{
    public LocationChangeNotify() {
        super();
        this.setMessageCode(MessageCode.LOCATION_CHANGE_NOTIFY);
    }

    @Override
    public void encode2(IoBuffer buf, CharsetEncoder ce) {
        super.encode2(buf, ce);
        CodecUtils.encodeObject(location, buf, ce);
        CodecUtils.encodeString(buf, cityName, ce);
    }

    @Override
    public void decode(IoBuffer buf, CharsetDecoder cd) {
        super.decode(buf, cd);
        // A null decoded object passes this cast, but a decoded object of any type other than Gps
        // throws ClassCastException.
        this.location = (Gps)CodecUtils.decodeObject(buf, cd);
        this.cityName = CodecUtils.decodeString(buf, cd);
    }

    @Override
    public String toString() {
        String inf= this.getClass().getSimpleName();
        // A null city is left out, not printed as "null".
        if ( cityName != null){
            inf += "; city:" + cityName;
        }

        if (location != null){
            // The location text is appended with no separator, after the city when both are set.
            inf += location.toString();
        }


        return inf ;
    }

    public Gps getLocation() {
        return location;
    }

    public void setLocation(Gps location) {
        this.location = location;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }




    // the city name
    private String cityName ;

    // the location
    private Gps location = null;
}
