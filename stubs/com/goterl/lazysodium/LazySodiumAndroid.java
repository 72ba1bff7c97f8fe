// Stand-in for lazysodium-android's LazySodiumAndroid: hands on to lazysodium-java's LazySodiumJava.
package com.goterl.lazysodium;

public class LazySodiumAndroid extends LazySodiumJava {

    public LazySodiumAndroid(final SodiumAndroid sodium) {
        super(sodium);
    }
}
