package com.bridero.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The convenience fee and its service charge, as "fee&&serviceCharge", per payment mode and amount. */
@RunWith(AppTestRunner.class)
public class FeeCalculatorTest {
    private static String fee(String mode, double amount, boolean bankCard, boolean flatFee, String category) {
        return new FeeCalculator().calculateFee(mode, amount, bankCard, flatFee, category);
    }

    @Test
    public void flatFeeFollowsTheAmountSlabs() {
        assertEquals("1.0&&0", fee("CC", 20, false, true, "Recharge"));
        assertEquals("3.0&&0", fee("CC", 50, false, true, "Recharge"));
        assertEquals("5.0&&0", fee("CC", 1000, false, true, "Recharge"));
        assertEquals("15.0&&0", fee("CC", 1500, false, true, "Recharge"));
        assertEquals("25.0&&0", fee("CC", 2500, false, true, "Recharge"));
    }

    @Test
    public void rateDependsOnModeCategoryAndAmount() {
        // one per cent fee, then the mode's rate on amount plus fee
        assertEquals("10.0&&18.584", fee("CC", 1000, false, false, "Recharge"));
        assertEquals("10.0&&12.12", fee("CC", 1000, false, false, "Bills"));
        assertEquals("10.0&&17.17", fee("NB", 1000, false, false, "Bills"));
        assertEquals("30.0&&30.3", fee("DC", 3000, false, false, "Bills"));
        // UPI from a bank account is free up to 2000
        assertEquals("10.0&&0.0", fee("UPI", 1000, true, false, "Bills"));
        // apartments pay a fixed fee instead of one per cent
        assertEquals("25.0&&12.3", fee("CC", 1000, false, false, "Apartments"));
    }
}
