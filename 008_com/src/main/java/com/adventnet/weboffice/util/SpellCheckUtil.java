/*
 * Splits HTML-like text into the pieces that lie outside tags and spell checks them, reporting
 * each misspelled word as a list of its text, start and end. filterWords produces the located
 * pieces. spellCheck runs spellCheckContent on each piece and shifts the word offsets by the piece
 * start, so the results point back into the filtered content. A fresh case-insensitive checker is
 * built from the constructor's dictionary for each piece.
 */
package com.adventnet.weboffice.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.dts.spell.SpellChecker;
import org.dts.spell.dictionary.SpellDictionary;
import org.dts.spell.event.SpellCheckEvent;
import org.dts.spell.event.SpellCheckListener;
import org.dts.spell.finder.StringBuilderWordFinder;
import org.dts.spell.finder.Word;

public class SpellCheckUtil 
{
	/**
	 * Reset to an empty map by spellCheck and by the SpellChecker constructor; nothing in this
	 * class adds entries to it.
	 */
	HashMap suggestions=null;
	SpellChecker checker = null;
	SpellDictionary dict = null;
	/**
	 * The constructor used by the spell-check action; checker is created later, on each
	 * spellCheckContent call.
	 */
	public SpellCheckUtil(SpellDictionary dict) {
		this.dict = dict;
	}
	public SpellCheckUtil(SpellChecker ch )
	{
		suggestions = new HashMap();
		checker = ch;
	}

	public HashMap getSuggestions()
	{
		return suggestions;
	}

	/**
	 * This method is invoked within spellCheck with in synchronized block	
	 * Do not call this method without sync
	 */
	private synchronized ArrayList spellCheckContent(String txt)
	{
		// Builds a new checker from dict on every call, replacing the checker field.
		checker = new SpellChecker(dict);
		checker.setCaseSensitive(false);
		StringBuilderWordFinder wf = new StringBuilderWordFinder(new StringBuffer(txt));
		final ArrayList al = new ArrayList();
		SpellCheckListener ls = new SpellCheckListener()
		{
			public void beginChecking(SpellCheckEvent event){}
			// Records each misspelled word as [text, start, end], with offsets relative to txt.
			public synchronized void spellingError(SpellCheckEvent event){
				Word w = event.getCurrentWord();
				String strw = w.getText();
				StringBuilderWordFinder f = (StringBuilderWordFinder)event.getWordFinder();
				ArrayList aal = new ArrayList();
				aal.add(w.getText());
				aal.add(new Integer(w.getStart()));
				aal.add(new Integer(w.getEnd()));
				/*
				 * Adding al in sychronized block to avoid concurreny problems
				 */
				synchronized(al)
				{
					al.add(aal);
				}
			}
			public void badCaseError(SpellCheckEvent event){				
			}
			public void repeatWordError(SpellCheckEvent event){	}
			public void endChecking(SpellCheckEvent event){	}
		};
		try{
			// The check result is printed to standard output. If check throws, the message is
			// printed and the words collected so far are still returned.
			System.out.println(">>"+checker.check(wf, ls));
		}catch(Exception excep){System.out.println("Exception:"+excep.getMessage());
		}	
		return al;
	}
	/**
	 * Spell checks each text piece in al (text, start point, end point) with spellCheckContent,
	 * which is case insensitive, and returns the misspelled words with their points shifted by
	 * the start point of their piece.
	 * @param ArrayList al
	 * @return  ArrayList result
	 */
	public synchronized ArrayList spellCheck(ArrayList al)
	{
		ArrayList result = new ArrayList();
		suggestions = new HashMap();
		int size=al.size();
		for(int i=0;i<size;i++)
		{
			ArrayList temp = (ArrayList)al.get(i);
			String word=(String)temp.get(0);
			Integer start = (Integer)temp.get(1);
			Integer end = (Integer)temp.get(2);
			// Pieces without a start or end are skipped. For example, a piece starting at 5 with
			// an error at 6 to 11 yields that error at 11 to 16.
			if(start !=null && end!=null)
			{
				int istart = start.intValue();
				int iend = end.intValue();
				ArrayList ewords= spellCheckContent(word);
				int elen=ewords.size();
				for(int j=0;j<elen;j++)
				{
					ArrayList errorWord=(ArrayList)ewords.get(j);
					String errorString=(String)errorWord.get(0);
					Integer errorStart = (Integer)errorWord.get(1);
					Integer errorEnd = (Integer)errorWord.get(2);
					int ierrorStart=errorStart.intValue();
					int ierrorEnd=errorEnd.intValue();
					ierrorStart=istart+ierrorStart;
					ierrorEnd=istart+ierrorEnd;				
					ArrayList tempAL = new ArrayList();
					tempAL.add(errorString);
					tempAL.add(new Integer(ierrorStart));
					tempAL.add(new Integer(ierrorEnd));
					result.add(tempAL);
				}
			}
		}
		return result;
	}
	/**
	 * Walks the bytes of content in the platform default encoding and casts each one to char, so
	 * offsets are byte offsets and a multi-byte character becomes several chars. At each <, the
	 * text collected so far is saved as [text, start, i-1]. For example, ab<b>cd</b> gives
	 * [ab,0,1] and [cd,5,6].
	 */
	public ArrayList filterWords(String content)
	{
		ArrayList words = new ArrayList();
		byte[] data=content.getBytes();
		int len=data.length;
		// Between < and >, the flags are isLT true and isGT false, and characters are skipped.
		// After >, both are true and text is collected again. A > seen before any < leaves only
		// isGT true, so text is dropped until a later tag closes.
		boolean isLT=false;
		boolean isGT=false;
		StringBuffer acc = new StringBuffer();
		int accStartPoint=-1;	
		for(int i=0;i<data.length;i++)
		{
			char c = (char)data[i];
			if(c=='<')
			{
				isLT=true;
				isGT=false;
				if(acc.toString().equals("") != true)
				{
					if((i-1)>=0)
					{
						ArrayList temp = new ArrayList();
						temp.add(acc.toString());
						temp.add(new Integer(accStartPoint));
						temp.add(new Integer(i-1));
						words.add(temp);
						acc=new StringBuffer();
					}
				}
				accStartPoint=-1;
			}
			if(c=='>')
			{
				isGT=true;
			}
			if(isLT==false && isGT==false)
			{
				acc.append(c+"");
				if(accStartPoint==-1)
				{
					accStartPoint=i;
				}				
			}		
			if(isLT==true && isGT==true)
			{
				if(c!='>')
				{
					acc.append(c+"");
					if(accStartPoint==-1)
					{
						accStartPoint=i;
					}				
				}				
			}
		}
		// Text after the last tag is saved with its end at the last byte index.
		if(acc.toString().equals("") != true)
		{
			if(accStartPoint==-1)
			{
				accStartPoint=0;
			}
			int endPoint=len-1;
			ArrayList temp = new ArrayList();
			temp.add(acc.toString());
			temp.add(new Integer(accStartPoint));
			temp.add(new Integer(len-1));
			words.add(temp);
			acc=new StringBuffer();
		}
		return words;
	}
}
