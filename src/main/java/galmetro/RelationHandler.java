package galmetro;

/**
 * Kdo obsluhuje relaci editu (otevira jeji seznam); Edit s obsluhou ukazuje tlacitko relace.
 */
public interface RelationHandler {
}
