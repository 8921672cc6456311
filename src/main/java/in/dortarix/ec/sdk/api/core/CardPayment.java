/*
 * Card payment request. Fluent setters write card fields into the inherited form map and normalise
 * the expiry month and year. validate adds card-specific required keys and then a check on brand
 * and length. The nested Validations class infers the brand from the leading digits and checks the
 * length that brand expects. The inherited setters are overridden only to return CardPayment, so
 * chained calls keep the subclass type.
 */
package in.dortarix.ec.sdk.api.core;

import in.dortarix.ec.sdk.api.PaymentInstrument;
import in.dortarix.ec.sdk.exceptions.DortarixInvalidFieldException;

import java.util.regex.Pattern;

public class CardPayment extends AbstractPayment {

    /**
     * Card fields that validate requires on top of the basic keys.
     */
    private String[] requiredKeys = {"card_number", "card_exp_month", "card_exp_year", "card_security_code", "save_to_locker"};

    public CardPayment() {
        super();
        // Seeding payment_method_type and save_to_locker means these two required keys are present
        // from the start.
        apiRequestFields.put("payment_method_type", PaymentInstrument.CARD.getPaymentInstrument());
        apiRequestFields.put("save_to_locker", "false");
    }

    public CardPayment setNameOnCard(String nameOnCard) {
        apiRequestFields.put("name_on_card", nameOnCard);
        return this;
    }

    public CardPayment setCardNumber(String cardNumber) {
        apiRequestFields.put("card_number", cardNumber);
        return this;
    }

    public CardPayment setAuthType(String authType) {
        apiRequestFields.put("auth_type", authType);
        return this;
    }

    public CardPayment setCardSecurityCode(String card_security_code) {
        apiRequestFields.put("card_security_code", card_security_code);
        return this;
    }

    public CardPayment setCardExpMonth(String card_exp_month) {
        // A single character is zero-padded, so "7" becomes "07". Other lengths are stored
        // unchanged.
        if(card_exp_month.length() == 1)
            card_exp_month = "0".concat(card_exp_month);
        apiRequestFields.put("card_exp_month", card_exp_month);
        return this;
    }

    public CardPayment setCardExpYear(String card_exp_year) {
        // Keeps the last two characters, so "2027" and "27" both become "27". A string shorter
        // than two characters throws StringIndexOutOfBoundsException.
        String shortYear = "" + card_exp_year.charAt(card_exp_year.length() - 2);
        shortYear += card_exp_year.charAt(card_exp_year.length() - 1);
        apiRequestFields.put("card_exp_year", shortYear);
        return this;
    }

    public CardPayment setCardExpDate(String card_exp_month, String card_exp_year) {
        // Month and year are normalised by the same rules as their own setters.
        setCardExpMonth(card_exp_month);
        setCardExpYear(card_exp_year);
        return this;
    }

    public CardPayment shouldSaveCard(boolean saveCard) {
        apiRequestFields.put("save_to_locker", String.valueOf(saveCard));
        return this;
    }

     /*
            2-steps overrides to allow fluent API of sub-class to be exposed
             */

    @Override
    public CardPayment setMerchantId(String merchantId) {
        super.setMerchantId(merchantId);
        return this;
    }

    @Override
    public CardPayment setOrderId(String orderId) {
        super.setOrderId(orderId);
        return this;
    }

    @Override
    public CardPayment useJsonFormat(boolean jsonFlag) {
        super.useJsonFormat(jsonFlag);
        return this;
    }

    @Override
    public CardPayment setRedirect(boolean redirectFlag) {
        super.setRedirect(redirectFlag);
        return this;
    }

    @Override
    public CardPayment setAuthMethod(@AuthMethod String authMethod) {
        super.setAuthMethod(authMethod);
        return this;
    }

    @Override
    public CardPayment setEndUrlRegexes(String[] endUrlRegexes) {
        super.setEndUrlRegexes(endUrlRegexes);
        return this;
    }

    @Override
    public void validate() throws DortarixInvalidFieldException {
        // The required-key check runs first, so a missing card number throws
        // DortarixMissingFieldException before the brand and length check.
        super.validate(requiredKeys);

        if (!Validations.isCardValid(apiRequestFields.get("card_number")))
            throw new DortarixInvalidFieldException("Invalid card number");
    }

    public static final class Validations {
        /**
         * Pattern.matches must match the whole string, and the trailing \d* lets the rest be any
         * digits.
         */
        public static final String maestroPattern = "^(5018|5081|5044|504681|5020|5038|603845|603123|6304|6759|676[1-3]|6220|504834|504817|504645)\\d*";
        /**
         * Each pair is a lower and upper bound compared against the first six digits.
         */
        public static int[][] rupayRanges = {
                {508500, 508999},
                {606985, 607384},
                {607385, 607484},
                {607485, 607984},
                {608001, 608100},
                {608101, 608200},
                {608201, 608300},
                {608301, 608350},
                {608351, 608500},
                {652150, 652849},
                {652850, 653049},
                {653050, 653149}
        };

        public static boolean doesFallInRupayRange(String cardNumber) {
            // Non-digits are stripped and the first six digits are parsed as an int. For example,
            // "6521 5512 3456 7890" gives 652155. Fewer than six digits throws
            // StringIndexOutOfBoundsException.
            Integer binVal = Integer.parseInt(cardNumber.replaceAll("[^\\d]","").substring(0, 6));

            for (int[] range: rupayRanges) {
                // The lower bound is exclusive and the upper bound inclusive. So 652155 matches
                // the pair 652150 to 652849, because 652150 < 652155 <= 652849.
                if (binVal > range[0] && binVal <= range[1])
                    return true;
            }
            return false;
        }

        public static String getCardBrand(String creditCardNumber) {
            // The checks run in order and the first match wins, with null when none matches. For
            // example, "5081..." starts with "50", so it misses MasterCard, Visa and Amex before
            // the Maestro pattern matches. Input shorter than two characters throws at the
            // MasterCard substring.
            String brand = null;
            // mastercard
            if (creditCardNumber.substring(0, 2).matches("51|52|53|54|55")) {
                brand = "MasterCard".toUpperCase();
            } else if (creditCardNumber.startsWith("4")) { // visa
                brand = "Visa".toUpperCase();
            } else if (creditCardNumber.startsWith("34") || creditCardNumber.startsWith("37")) { // amex
                brand = "Amex".toUpperCase();
            } else if (Pattern.matches(maestroPattern, creditCardNumber)) {
                brand = "Maestro".toUpperCase();
            } else if (Pattern.matches("^36\\d*|38\\d*|30[0-5]\\d*", creditCardNumber)) {
                // The whole number must match; for example, "30512345678901" matches through
                // 30[0-5].
                brand = "Diners".toUpperCase();
            } else if (Pattern.matches("^6011\\d*|65\\d*|64[4-9]\\d*|622\\d*", creditCardNumber)) {
                brand = "Discover".toUpperCase();
            } else if (doesFallInRupayRange(creditCardNumber)) {
                brand = "Rupay".toUpperCase();
            } else if (creditCardNumber.startsWith("35")) { // JCB
                brand = "JCB";
            }

            return brand;
        }

        public static boolean isCardValid(String creditCardNumber) {

            // A number with no recognised brand becomes the empty string and falls through to the
            // final length rule.
            String cardType = getCardBrand(creditCardNumber);
            if(cardType == null) cardType = "";

            boolean isValid;

            // equalsIgnoreCase lets the uppercase brand names match. For example, a 16-digit
            // number starting with 4 passes as VISA, but a 13-digit one fails. Rupay, Discover,
            // JCB and unknown brands only need at least 12 characters.
            if (cardType.equalsIgnoreCase("VISA") || cardType.equalsIgnoreCase("MasterCard"))
                isValid = creditCardNumber.length() == 16;
            else if (cardType.equalsIgnoreCase("AMEX"))
                isValid = creditCardNumber.length() == 15;
            else if (cardType.equalsIgnoreCase("MAESTRO"))
                isValid = creditCardNumber.length() == 16 || creditCardNumber.length() == 19;
            else if (cardType.equalsIgnoreCase("DINERS"))
                isValid = creditCardNumber.length() == 14;
            else
                isValid = (creditCardNumber.length() >= 12);
            return isValid;
        }
    }
}
