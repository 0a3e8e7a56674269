/* Replacement for the maker's com.lordara.iam.loadbalancer library (not available). */
package com.lordara.iam.loadbalancer.algorithm;

public interface HashFunction {
    int hash(Object userInfo);
}
