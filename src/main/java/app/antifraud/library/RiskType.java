package app.antifraud.library;

public enum RiskType {
    PASS, REVIEW, REJECT, VERIFY, OTHER
}
