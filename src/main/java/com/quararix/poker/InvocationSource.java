package com.quararix.poker;

public enum InvocationSource {
    Android, // if you call method from java side
    Qt, // if you call method from native side
    Unknown, // if invocation source is unknown. Use it only if you know what you are doing!!!
}
