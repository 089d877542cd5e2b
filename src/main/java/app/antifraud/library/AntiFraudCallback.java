package app.antifraud.library;

public interface AntiFraudCallback {
    /**
     * raw is the reply's body for OTHER, null otherwise.
     */
    void onResult(RiskType riskType, String raw);
}
