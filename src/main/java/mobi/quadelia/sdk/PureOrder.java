package mobi.quadelia.sdk;

/**
 * Base class of the orders a channel's server returns before its pay screen opens.
 */
public class PureOrder {
}
