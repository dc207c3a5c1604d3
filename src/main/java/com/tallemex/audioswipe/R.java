package com.tallemex.audioswipe;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class raw {
        public static final int idt_unimagcfg_default=0x7f040000;
    }
}
