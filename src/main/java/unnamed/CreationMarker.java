package unnamed;

/**
 * Selects the public constructor of BitsliceTransform; it carries nothing.
 */
public final class CreationMarker {
}
