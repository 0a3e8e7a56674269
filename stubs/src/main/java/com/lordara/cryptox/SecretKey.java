/* Replacement for the maker's com.lordara.cryptox library (not available): thin wrapper over javax.crypto. */
package com.lordara.cryptox;

public interface SecretKey extends javax.crypto.SecretKey {
}
