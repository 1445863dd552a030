package unnamed;

/**
 * Passed by Timer to Animation.animate, which only tests it against null before walking type 100
 * keys; nothing calls a member of it.
 */
public interface Context {
}
