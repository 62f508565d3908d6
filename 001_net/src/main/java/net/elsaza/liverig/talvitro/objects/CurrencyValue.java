package net.elsaza.liverig.talvitro.objects;

/**
 * An amount of money with its currency code; both may be null.
 */
public class CurrencyValue {
    private final String currency;
    private final Double value;

    public CurrencyValue(String currency, Double value) {
        this.currency = currency;
        this.value = value;
    }

    public String getCurrency() {
        return currency;
    }

    public Double getValue() {
        return value;
    }
}
