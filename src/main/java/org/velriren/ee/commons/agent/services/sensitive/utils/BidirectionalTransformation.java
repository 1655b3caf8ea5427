package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.agent.services.sensitive.Transformation;
import org.velriren.ee.commons.function.Function;
import org.velriren.ee.commons.function.Supplier;

public abstract class BidirectionalTransformation implements Transformation {
    public static final int MAX_NUMBER = 0x1000;
    static Supplier<String> realUser = new Supplier<String>() {
        public String get() {
            return "";
        };
    };
    protected static final Function<String, String> defaultTransform =  new Function<String, String>() {
        public String apply(String t) {
            return t;
        };
    };

    /**
     * Static, so it replaces the user supplier for every instance of every subclass.
     */
    public static void setRealUser(final Supplier<String> realUser) {
        BidirectionalTransformation.realUser = realUser;
    }

    String getId() {
        // Depends only on the simple class name, so renaming a subclass changes the id in every
        // value it produces.
        return toHex(getClass().getSimpleName(), 3);
    }

    String getUser(String user) {
    	return toHex(user==null? "EMPTY_USER" : user, 8);
    }

    /**
     * Keeps the hash modulo 16^number, so the result always fits in number hex digits,
     * zero-padded. With number 3 the value lies in 0..4095, for example "00A". With number 8 the
     * modulus exceeds every int, so the whole absolute hash is kept.
     */
    public static String toHex(String data, final int number) {
        long value = Math.abs(((long)data.hashCode())%(long)Math.pow(16,number));
        return String.format("%0"+number+"X", value);
    }

    // ID+'-'+TRANSFORMATION_ID+'-'+USER
    public String getCompleteId(String id) {
        StringBuilder sb = new StringBuilder();
        sb.append(id).append('-');
        // Produces "id-CCC-UUUUUUUU": three hex digits for the class and eight for the current
        // user.
        sb.append(getId()).append('-').append(getUser(getRealUser()));
        return sb.toString();
    }

    public String getRealUser() {
        return realUser.get();
    }

}
