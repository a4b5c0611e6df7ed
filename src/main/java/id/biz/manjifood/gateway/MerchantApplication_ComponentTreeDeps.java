/*
 * Empty marker class with no fields, methods or behaviour.
 */
package id.biz.manjifood.gateway;

public final class MerchantApplication_ComponentTreeDeps {}
