package app.epsilon;

/**
 * What a tagged field holds, for the code that reads fields by reflection.
 */
public enum FieldMetadata {
    SETTING,
    STATE
}
