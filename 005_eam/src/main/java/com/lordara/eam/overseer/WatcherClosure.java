/*
 * Empty package-private class with no members or behavior.
 */
package com.lordara.eam.overseer;

class WatcherClosure {
}
