// Stand-in for SoLoader (React Native's native library loader): maps library names to merged ones.
package com.facebook.soloader;

public interface ExternalSoMapping {
}
