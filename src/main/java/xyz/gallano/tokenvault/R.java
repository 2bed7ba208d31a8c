package xyz.gallano.tokenvault;

/**
 * 本模块不带资源的占位 R 类。
 */
public final class R {
    private R() {}
}
