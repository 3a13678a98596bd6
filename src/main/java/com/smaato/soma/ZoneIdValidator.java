/*
 * Package-private interface that adds no members to BaseViewInterface.
 */
package com.smaato.soma;

interface ZoneIdValidator extends BaseViewInterface {
}
