package b2;

/** Stand-in for the Google Mobile Ads initialisation listener (a = onInitializationComplete). */
public interface c_2 {
    void a(b_2 initializationStatus);
}
