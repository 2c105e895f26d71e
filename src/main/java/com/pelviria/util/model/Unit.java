package com.pelviria.util.model;

/**
 * Units of measurement. Units of one kind share a base unit and convert linearly through it:
 * amount in the base unit = amount * factor + offset. toString() gives the English name, which is
 * also the msgid of its translation (Messages.forEnum).
 */
public enum Unit {
    CELSIUS("°C", "Celsius", null, 1d, 0d),
    FAHRENHEIT("°F", "Fahrenheit", CELSIUS, 5d / 9d, -160d / 9d),
    PASCAL("Pa", "Pascal", null, 1d, 0d),
    MILLIBAR("mbar", "Millibar", PASCAL, 100d, 0d),
    INCH_OF_WATER("inWC", "Inch of water", PASCAL, 249.08891, 0d),
    KILOGRAM("kg", "Kilogram", null, 1d, 0d),
    GRAM("g", "Gram", KILOGRAM, 0.001, 0d),
    POUND("lb", "Pound", KILOGRAM, 0.45359237, 0d),
    MM("mm", "Millimeter", null, 1d, 0d),
    IN("in", "Inch", MM, 25.4, 0d),
    PERCENT("%", "Percent", null, 1d, 0d);

    private final String symbol;
    private final String displayName;
    private final Unit baseUnit;
    private final double factor;
    private final double offset;

    Unit(String symbol, String displayName, Unit baseUnit, double factor, double offset) {
        this.symbol = symbol;
        this.displayName = displayName;
        this.baseUnit = baseUnit;
        this.factor = factor;
        this.offset = offset;
    }

    public String getSymbol() {
        return symbol;
    }

    public Unit getBaseUnit() {
        return baseUnit != null ? baseUnit : this;
    }

    public boolean isCompatible(Unit unit) {
        return unit != null && getBaseUnit() == unit.getBaseUnit();
    }

    /**
     * Converts an amount in this unit into the target unit of the same kind, e.g. 100 CELSIUS gives
     * 212 FAHRENHEIT; other kinds throw IllegalArgumentException.
     */
    public double convert(double amount, Unit target) {
        if (target == this) {
            return amount;
        }
        if (!isCompatible(target)) {
            throw new IllegalArgumentException(String.format("Cannot convert %s to %s", name(), target));
        }
        return (amount * factor + offset - target.offset) / target.factor;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
