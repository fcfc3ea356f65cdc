package oracle.rules.rl.engine.rete.jess;

import java.io.Serializable;

/**
 * A conditional element of a rule's left-hand side: a Pattern, a Group of conditional elements,
 * or an IncrementalAccumulate.
 */
public interface ConditionalElementX extends Serializable
{
}
