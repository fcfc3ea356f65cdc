/*
 * Implements the token factory by handing the arguments straight to the matching Token
 * constructor, so it keeps no state of its own and only picks which constructor runs.
 */
package oracle.rules.rl.engine.rete.jess.factory;

import java.io.Serializable;

import oracle.rules.rl.engine.rete.jess.Fact;
import oracle.rules.rl.engine.rete.jess.Token;
import oracle.rules.rl.exceptions.RLException;

public class FactoryImpl
    implements Factory, Serializable
{

    public FactoryImpl()
    {
    }

    public Token newToken(Fact fact, int tag)
        throws RLException
    {
        return new Token(fact);
    }

    public Token newToken(Token token, Fact fact)
        throws RLException
    {
        return new Token(token, fact);
    }

    public Token newToken(Token t1, Token t2)
        throws RLException
    {
        return new Token(t1, t2);
    }

    public Token newToken(Token t1)
        throws RLException
    {
        return new Token(t1);
    }
}
