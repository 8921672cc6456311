package com.bridero.services;

import android.util.Log;

/**
 * this class provides method to calculate convenience fee for various payment modes
 */
final class FeeCalculator {
    /**
     * the resulting fee
     */
    private double fee = 0;
    /**
     * string that stores service tax and convenience fee
     */
    private String feeSummary = "0&&0";
    /**
     * various fee calculation rates
     */
    private final double dcRateUnder1000 = 0.25;
    private final double dcRateMid = 0.5;
    private final double dcRateTop = 1.0;
    private final double upiCardHighRate = 0.6;
    /**
     * no fee up to 2000 for UPI bank account payments
     */
    private final double zeroRate = 0.00;
    /**
     * UPI rates without a bank account
     */
    private final double upiRateLow = 0.75;
    private final double upiRateHigh = 1.0;
    /**
     * non bank card
     */
    private final double upiRateNonCardHigh = 1.0;
    /**
     * credit card and net banking rates
     */
    private final double rechargeRate = 1.84;
    private final double defaultRate = 1.2;
    private final double netBankingRate = 1.7;
    /**
     * fixed fee rates
     */
    private final double flatFeeSmall = 5.0;
    private final double flatFeeMid = 15.0;
    private final double flatFeeHigh = 25.0;
    private final double apartmentFee = 25.0;
    /**
     * service charge for the calculated fee
     */
    double serviceCharge = 0.00;

    /**
     * Basic calculation, servicetax applied to the calculated fee below
     *
     * @param paymentMode     the payment mode CC, DC, UPI or NB
     * @param amount          the payment amount
     * @param bankCard        whether the UPI payment uses a bank account
     * @param flatFee         whether the slab based flat fee applies
     * @param paymentCategory the transaction category
     * @return a string with fee info
     */
    public String calculateFee(String paymentMode, double amount, boolean bankCard, boolean flatFee, String paymentCategory) {
        try {
            if (flatFee) {
                // slab based flat fee
                if (amount <= 1000) {
                    if (amount <= 20) {
                        //min fee 1
                        fee = 1;
                    } else if (amount > 20 && amount <= 40) {
                        //fixed fee upto 2nd slab
                        fee = 2;
                    } else if (amount > 40 && amount <= 60) {
                        fee = 3;
                    } else if (amount > 60 && amount <= 80) {
                        fee = 4;
                    } else {
                        fee = flatFeeSmall;
                    }
                } else if (amount > 1000 && amount <= 2000) {
                    fee = flatFeeMid;
                } else {
                    fee = flatFeeHigh;
                }
                feeSummary = String.valueOf(fee) + "&&" + "0";
            } else {
                // percentage based fee per payment mode
                double combinedFeeRate = 0;
                switch (paymentMode) {
                    case "CC":
                        if (paymentCategory.equalsIgnoreCase("Recharge")) {
                            combinedFeeRate = rechargeRate;
                        } else {
                            combinedFeeRate = defaultRate;
                        }
                        break;
                    case "NB":
                        combinedFeeRate = netBankingRate;
                        break;
                    case "DC":
                        if (amount <= 1000) {
                            combinedFeeRate = dcRateUnder1000;
                        } else if (amount > 1000 && amount <= 2000) {
                            combinedFeeRate = dcRateMid;
                        } else {
                            combinedFeeRate = dcRateTop;
                        }
                        break;
                    case "UPI":
                        //check for upi bank account
                        if (!bankCard) {
                            //non bank upi
                            if (amount <= 1000) {
                                combinedFeeRate = upiRateLow;
                            } else {
                                combinedFeeRate = upiRateNonCardHigh;
                            }
                        } else {
                            //bank account
                            if (amount <= 2000) {
                                //no fee under bank A/C
                                combinedFeeRate = zeroRate;
                            } else {
                                //above this fee for bank A/C
                                combinedFeeRate = upiCardHighRate;
                            }
                        }
                        break;
                }
                serviceCharge = (amount * combinedFeeRate) / 100;
                if (paymentCategory.equalsIgnoreCase("Apartments")) {
                    fee = apartmentFee;
                } else {
                    fee = (amount * 1) / 100;
                }

                double serviceCharge = ((amount + fee) * combinedFeeRate) / 100;

                feeSummary = String.valueOf(fee) + "&&" + String.valueOf(serviceCharge);
            }

        } catch (Exception e) {
            Log.e("crash", "crash on calculate");
            e.printStackTrace();
        }
        return feeSummary;
    }
}
