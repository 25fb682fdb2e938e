/* Placeholder: replaced by the native stand-in. */
