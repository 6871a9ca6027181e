package app.installer;

import java.security.spec.KeySpec;

/**
 * Carries KeyMaterial through the KeySpec interface.
 */
public class KeySpecWrapper implements KeySpec {
    private KeyMaterial params;

    public KeyMaterial getParams() {
        return params;
    }

}
