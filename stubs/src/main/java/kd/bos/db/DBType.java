/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.db;

/** The kind of database behind a route: the stand-in's one database is H2. */
public enum DBType {
    MySQL, H2
}
