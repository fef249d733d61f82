// Stand-in for scribe 1.3.7's shrunk VK API class.
package c.a.a.a;

public class k extends org.scribe.builder.api.VkontakteApi {
}
