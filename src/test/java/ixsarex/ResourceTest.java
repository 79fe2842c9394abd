/*
 * Exercises Resource, a tree of named blocks and key=value entries that Resource.load parses from
 * a char array, addressed by "|"-separated paths in get, set and findResource. Every test builds
 * its tree through the load helper and then checks lookup, serialising back through toString,
 * deletion, field substitution, block inheritance, merging of line blocks and sorting of children.
 */
package ixsarex;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResourceTest {
  static Resource load(String s) {
    Resource r = new Resource();
    // Passes the full string length, so the whole text is parsed into the new root.
    Resource.load(r, s.toCharArray(), s.length(), 0);
    return r;
  }

  @Test
  public void readsWritesAndReadsBack() {
    // Only the first '=' splits a key from its value, so "name=A=B" keeps "A=B", and the escape in
    // "x\x20y" stays literal in the key, as the lookup below shows.
    Resource r = load("HEADER{\n\tname=A=B\n\tx\\x20y=1\n}grid{\n\t0{\n\t\tqty=5\n\t}\n}\nempty=\n");
    assertEquals("A=B", r.get("HEADER|name"));
    assertEquals("1", r.get("HEADER|x\\x20y"));
    assertEquals("5", r.get("grid|0|qty"));
    assertEquals("", r.get("empty"));
    assertNull(r.get("grid|1|qty"));
    // A block name has no value of its own; get returns null for it, and only leaf entries yield
    // text.
    assertNull(r.get("grid"));
    Resource g = r.findResource("grid|0");
    assertSame(r.findResource("grid"), g.parent);
    r.set("HEADER|note", "a\\b\nc");
    r.set("new|deep", "v");
    // The round trip must be stable: reparsing toString output gives identical text, with the
    // backslash and newline of note intact.
    Resource back = load(r.toString());
    assertEquals(r.toString(), back.toString());
    assertEquals("a\\b\nc", back.get("HEADER|note"));
    assertEquals("v", back.get("new|deep"));
    assertSame(r.findResource("grid"), r.nextBlock(r.firstBlock()));
  }

  @Test
  public void deleteKeepsNextForAWalkInProgress() {
    Resource r = load("a=1\nb=2\nc=3\n");
    Resource b = r.findResource("b");
    // Even after delete, b still points at its former next sibling, so a loop walking the siblings
    // can go on from the removed node.
    b.delete();
    assertEquals("c", b.next.sName);
    assertEquals("a=1\nc=3\n", r.toString());
    // child is the first child, so this removes "a", the head of the list.
    r.child.delete();
    assertEquals("c=3\n", r.toString());
  }

  @Test
  public void replacesFieldsAndMacros() {
    Resource d = load("key{\n\tid=7\n}\n");
    // ":(path)" reads d, a "#" name goes to the lambda, "::(" is left untouched and a missing path
    // becomes empty.
    assertEquals("id 7, p 3, meta ::(x), none ", Resource.replXifs("id :(key|id), p :(#page), meta ::(x), none :(key|no)", d, m -> "#page".equals(m) ? "3" : "?"));
    assertNull(Resource.replXifs(null, d));
    Resource p = load("u{\n\tname=x\n\twhere=id=:(u|name)\n}\n");
    Resource.replAllXifs(p, p);
    assertEquals("id=x", p.get("u|where"));
  }

  @Test
  public void inheritsBlocksWhenAsked() {
    String s = "base{\n\ta=1\n\tb=2\n}\nuser[base]{\n\tb=3\n\tc=4\n}\n";
    // The static switch is read during load and reset at once, so the later load keeps
    // "user[base]" as a literal block name.
    Resource.bCheckInheritance = true;
    Resource r = load(s);
    Resource.bCheckInheritance = false;
    assertEquals("1", r.get("user|a"));
    assertEquals("3", r.get("user|b"));
    assertEquals("a=1\nb=3\nc=4\n", r.findResource("user").toString().replace("\t", ""));
    assertNotNull(load(s).findResource("user[base]"));
  }

  @Test
  public void mergesLineBlocksAndSortsStably() {
    Resource r = load("text{\n\tline one\n\tline two\n}\nq{\n\tquery=x\n}\n");
    r.mergeBlocksLF();
    assertEquals("line one\nline two", r.get("text"));
    assertEquals("x", r.get("q|query"));
    Resource set = load("a{\n\tn=10\n}\nb{\n\tn=9\n}\nc{\n\tn=10\n}\n");
    Resource.sortChildren(set, "n", false);
    Resource.sortChildren(set, "n", false);
    assertEquals("b a c", set.child.sName + " " + set.child.next.sName + " " + set.child.next.next.sName);
    Resource.sortChildren(set, "n", true);
    assertEquals("a c b", set.child.sName + " " + set.child.next.sName + " " + set.child.next.next.sName);
  }
}
