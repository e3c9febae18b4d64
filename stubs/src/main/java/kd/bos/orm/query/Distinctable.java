/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.orm.query;

/** How a query over an entity with entries makes its rows distinct. */
public interface Distinctable {
}
