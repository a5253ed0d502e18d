package definitions;

/**
 * The country picked in ChooseCountryDialogFragment.
 */
public class CountrySelected {
}
