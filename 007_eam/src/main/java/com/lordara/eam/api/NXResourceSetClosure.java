/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lordara.eam.api;

class NXResourceSetClosure
{
}
