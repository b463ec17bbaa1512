// Stand-in for Luban (top.zibin.luban): whether a path is to be compressed (false: it passes unchanged).
package top.zibin.luban;

public interface CompressionPredicate {
    boolean apply(String path);
}
