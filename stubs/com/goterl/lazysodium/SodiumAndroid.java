// Stand-in for lazysodium-android's SodiumAndroid: the Android AAR carries natives a JVM cannot load,
// so this hands on to lazysodium-java's SodiumJava (libsodium for linux x86_64 and arm64).
package com.goterl.lazysodium;

public class SodiumAndroid extends SodiumJava {
}
