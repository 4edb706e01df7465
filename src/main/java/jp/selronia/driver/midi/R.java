package jp.selronia.driver.midi;

public final class R {

    public static final class xml {
        public static final int device_filter = 2130903041;
    }
}
