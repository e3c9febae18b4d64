/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US
}
