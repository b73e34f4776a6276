/*
 * Fills the injected field of li.a_2 instances with the Provider given at construction; the static
 * factory and injectMembers both lead to a(instance).
 */
package com.vungle.publisher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ll implements MembersInjector<li.a_2> {

  private final Provider<li> b;

  public ll(
      Provider<li> provider) {
    assert provider != null;
    this.b = provider;
  }

  public static MembersInjector<li.a_2> a(
      Provider<li> provider) {
    return new ll(provider);
  }

  @Override
  public void injectMembers(li.a_2 instance) {
    a(instance);
  }

  /**
   * Throws NullPointerException on a null instance before it assigns the stored provider to field
   * a.
   */
  public void a(li.a_2 instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.a = b;
  }
}
