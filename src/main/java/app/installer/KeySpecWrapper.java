package app.installer;

import java.security.spec.KeySpec;

import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * Carries elliptic curve parameters through the KeySpec interface.
 */
public class KeySpecWrapper implements KeySpec {
    private ECParameterSpec params;

    public ECParameterSpec getParams() {
        return params;
    }

}
