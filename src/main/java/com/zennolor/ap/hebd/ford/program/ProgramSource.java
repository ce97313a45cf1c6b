package com.zennolor.ap.hebd.ford.program;

import com.zennolor.ap.hebd.ford.h.JsonParams;

/**
 * Where a played programme streams from: the parameters of its stream on the recorder. A programme
 * played from a download has no source.
 */
public class ProgramSource {
    public final JsonParams params;

    public ProgramSource(JsonParams params) {
        this.params = params;
    }
}
