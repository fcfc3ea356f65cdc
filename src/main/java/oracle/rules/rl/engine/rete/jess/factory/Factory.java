/*
 * Creates rete tokens from a single fact, from a token extended by a fact, from two joined tokens,
 * or from one existing token; every method may throw RLException.
 */
package oracle.rules.rl.engine.rete.jess.factory;

import oracle.rules.rl.engine.rete.jess.Fact;
import oracle.rules.rl.engine.rete.jess.Token;
import oracle.rules.rl.exceptions.RLException;

public interface Factory {
    Token newToken(Fact fact, int j) throws RLException;

    Token newToken(Token token, Fact fact) throws RLException;

    Token newToken(Token token, Token token1) throws RLException;

    Token newToken(Token token) throws RLException;
}
