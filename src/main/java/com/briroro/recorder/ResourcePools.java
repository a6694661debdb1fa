package com.briroro.recorder;

public class ResourcePools {
    bq.a<bl> frameItemPool = new bq.b<>(256);
    bq.a<br> handlerPool = new bq.b<>(256);
    /**
     * The array has a fixed length of 32, and every slot starts null.
     */
    br[] handlerArray = new br[32];
}
