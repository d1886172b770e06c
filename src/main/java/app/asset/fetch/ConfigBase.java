/*
 * Common type for configs that ServiceRegistry loads and passes to observers.
 */
package app.asset.fetch;

public abstract class ConfigBase {
}
