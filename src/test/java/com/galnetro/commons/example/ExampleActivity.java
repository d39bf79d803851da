package com.galnetro.commons.example;

import com.galnetro.commons.GalnetroActivity;

/**
 * An app's main activity, as a Galnetro app writes it. No public key is made here.
 */
public class ExampleActivity extends GalnetroActivity {
    @Override
    public String getPublicKey() {
        return "";
    }

    @Override
    protected boolean isDebugInternal() {
        return false;
    }
}
