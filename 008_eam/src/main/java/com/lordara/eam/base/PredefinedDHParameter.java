/*
 * Supplies one fixed Diffie-Hellman parameter set: a modulus and base are parsed once from
 * hexadecimal text when the class loads and are exposed as a shared constant spec.
 */
package com.lordara.eam.base;

import com.lordara.cryptox.spec.DHParameterSpec;

import java.math.BigInteger;

public class PredefinedDHParameter {
    // All the numbers are in base 16 (hexadecimal)
    private static final String pStr =
    "c9694aa8f037f5a6f6eacc739711edcffb1aba4ba3c18e9c82bec679ff1b70658fa9fef875c45c074346195e2a826543b2c2cc42b5061cebd5eb4e935434fda90495a1f44cc86061b3b967ad59c0dcd9894db30bd8c6619e3a9c84e08e1f87246158f9f5cbab32030e7a86a9c2ef23a9299eb718ebe69433a19cc5c9abbecbc7";
    private static final String gStr =
    "2c930a24a7e2919abf9d8dc90d14cc9ddfbc9f6059a6da715d1a8e93f57feb0fb3483879ac3ad2f96e811bbb92b6da368c9e6f7de4e46825c6a03c1483d669e1638f20d6a5085f82588c2666b391afe1af8af2bc54169365baff30137cdc2627442491bf62431b228a1b9ffe2e0ae441fcf6d3f4d7801f992906be589a851808";

    /**
     * Radix 16 matches the hex strings; parsing happens during static initialization, so bad text
     * would stop the class from loading.
     */
    private static final BigInteger p = new BigInteger(pStr,16);
    private static final BigInteger g = new BigInteger(gStr,16);

    /**
     * Declared after p and g because static fields initialize in textual order; placed earlier, it
     * would receive nulls.
     */
    public static final DHParameterSpec DH_PARAMETER_SPEC = new DHParameterSpec(p,g);
}
