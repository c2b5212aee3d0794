package cyleren.android.mutton.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import cyleren.android.mutton.GameManager;
import cyleren.android.mutton.game.Board;
import cyleren.android.mutton.game.Tile;
import cyleren.android.mutton.log.GameLog;
import cyleren.android.mutton.log.Move;

/**
 * Computer farmer that picks one sheep symbol by looking back at the wolf moves in the game log,
 * with more checks at higher preference levels.
 */
public class AgentFarmer extends Aiagent {

	/**
	 * Symbols picked once at level 3 and then passed over. Nothing in this class clears it, so it
	 * grows from call to call.
	 */
	private String SheepsAvoided = "";
	
	private GameLog Log;
	
	private Board GameBoard;
	
	String HiddenWolfWord;
	private char runningSheeps[];
	
	/**
	* Stores all dead sheeps characters ordered ascending
	*/
	private char[] deadSheeps;
	
	String WolfWord;
	
	/**
	 * Returns the best sheep to be eaten or moved according to playing level
	 */
	@Override
	public Tile[] GetBestMove(GameLog log, boolean wolfpassed){
		Log = log;
		HiddenWolfWord = GameBoard.GetStringHiddenWolfWord();
		WolfWord = new String(GameBoard.GetWolfWord());
		// Only counts from 1 to 9 can be chosen. WeakMoveIndex stays -1 when no wolf move gives
		// such a count.
		int minUndetermined = 10;
		int WeakMoveIndex = -1;
		
		//Sets the array of dead sheeps characters
		SetDeadSheeps();
		
		//Searches the wolf move with the smallest non-zero number of undetermined running sheeps
		if(!wolfpassed){
			for(int i = 0 ; i < log.Size() ; i++){
				Move curMove = log.GetMove(i);
				if(curMove.isWolf()){
					int CurUndetermined = GetUndeterminedNumber(curMove);
					if(CurUndetermined!=0){
						// The strict comparison keeps the earliest wolf move when two moves have
						// the same count.
						if(minUndetermined>CurUndetermined){
							minUndetermined = CurUndetermined;
							WeakMoveIndex = i;
						}
					}
				}
			}
			// '0' is passed on to GetTileFromChar when the preference level is not 1, 2 or 3.
			char result ='0';
			switch(GameManager.preferenceLevel){
			case 1:
				result = GetBestMoveLevel1(WeakMoveIndex);
				break;
			case 2:
				result = GetBestMoveLevel2(WeakMoveIndex);
				break;
			case 3:
				result = GetBestMoveLevel3(WeakMoveIndex);
				break;
			}
			Tile bestmove[] = {GameBoard.GetTileFromChar(result)};
			return bestmove;
		} else{
			char result = GetBestMoveWolfPassed();
			Tile bestmove[] = {GameBoard.GetTileFromChar(result)};
			return bestmove;
		}
	}
	
	/**
	 * Private method that returns the symbol of a random isolated sheep, used when the wolf has passed
	 */
	private char GetBestMoveWolfPassed(){
		ArrayList<Tile> isolatedSheeps = GameBoard.GetIsolatedSheeps();
		Random rand = new Random();
		// nextInt needs a positive bound, so there must be at least one isolated sheep.
		int resultIndex = rand.nextInt(isolatedSheeps.size());
		Tile tektile = isolatedSheeps.get(resultIndex);
		return tektile.GetSymbol();
	}
	
	/**
	 * Private method that returns the sheep symbol for the preference level 3
	 */
	private char GetBestMoveLevel3(int WeakMoveIndex){
		char result = '0';
		Random rand = new Random();
		boolean firsttry = true;
		if(WeakMoveIndex>=0){
		Move weak = Log.GetMove(WeakMoveIndex);
		int numberRunSheeps = weak.getRunningSheeps().length;
		char weakRunSheeps[] = weak.getRunningSheeps();
		while(numberRunSheeps!=1){
			int resultIndex = rand.nextInt(numberRunSheeps);

			// binarySearch depends on deadSheeps being sorted, which SetDeadSheeps ensures. Dead
			// sheep are drawn again.
			if(Arrays.binarySearch(deadSheeps, weakRunSheeps[resultIndex])<0){
				if(firsttry){
					char teksheep =weakRunSheeps[resultIndex];
					// A sheep already avoided on an earlier call is drawn again and does not use
					// up the first try.
					if(SheepsAvoided.indexOf(""+teksheep)>-1){ 
						continue;
					} else {
						if(WolfWord.indexOf(""+teksheep)>-1){
							result =teksheep;
							return result;
						}
						// The sheep is added before the count is taken, so the count already
						// leaves it out.
						SheepsAvoided+=teksheep;
						firsttry= false;
						int dNumber = GetUndeterminedNumber(weak);
						// A positive count means the move is still open. The sheep stays avoided
						// and drawing goes on.
						if(dNumber>0){

						} else {
							result = teksheep;
							return result;
						}
					}
				} else{

					char teksheep =weakRunSheeps[resultIndex];
					// On later draws, any live sheep that has not been avoided is returned.
					if(SheepsAvoided.indexOf(""+teksheep)>-1){
		
					} else {
						result = weakRunSheeps[resultIndex];
						return result;
					}
				}
			} 
			}
		result = weakRunSheeps[0];
		return result;
		}
		
		return result;
	}
	
	/**
	 * Private method that returns the sheep symbol for the preference level 2
	 */
	private char GetBestMoveLevel2(int WeakMoveIndex){
		char result = '0';
		Random rand = new Random();
		boolean firsttry = true;
		if(WeakMoveIndex>=0){
		Move weak = Log.GetMove(WeakMoveIndex);
		int numberRunSheeps = weak.getRunningSheeps().length;
		char weakRunSheeps[] = weak.getRunningSheeps();
		while(numberRunSheeps!=1){
			int resultIndex = rand.nextInt(numberRunSheeps);

			if(Arrays.binarySearch(deadSheeps, weakRunSheeps[resultIndex])<0){
				if(firsttry){
					char teksheep =weakRunSheeps[resultIndex];
					// A sheep in the wolf word is returned on the first draw.
					if(WolfWord.indexOf(""+teksheep)>-1){
						result = teksheep;
						return result;
					} else {
						firsttry= false;
						int dNumber = GetUndeterminedNumber(weak);
						// When the move is still open, the first sheep is dropped and the next
						// live draw is returned, whatever it is.
						if(dNumber>0){

						} else {
							result = teksheep;
							return result;
						}
					}
				} else{
					result = weakRunSheeps[resultIndex];
					return result;
				}
			} 
			}
		result = weakRunSheeps[0];
		return result;
		}
		
		return result;

	}
	
	/**
	 * Private method that returns the sheep symbol for the preference level 1
	 */
	private char GetBestMoveLevel1(int WeakMoveIndex){
		char result = '0';
		Random rand = new Random();
		if(WeakMoveIndex>=0){
		Move weak = Log.GetMove(WeakMoveIndex);
		int numberRunSheeps = weak.getRunningSheeps().length;
		char weakRunSheeps[] = weak.getRunningSheeps();
		while(true){
			// A single running sheep is returned without checking whether it is dead.
			if(numberRunSheeps==1) { 
				result = weakRunSheeps[0];
				break;
			}
			int resultIndex = rand.nextInt(numberRunSheeps);

			if(Arrays.binarySearch(deadSheeps, weakRunSheeps[resultIndex])<0){
				result = weakRunSheeps[resultIndex];
				break;
			} 
		}
		return result;
		}
		
		return result;
	}
	
	/**
	 * Returns the number of undetermined sheeps (including the wolf in the calculation) unless
	 * the hidden word is discovered (or partially discovered)
	 * The number starts with the number of the running sheeps, and eliminates the ones already discovered
	 */
	private int GetUndeterminedNumber(Move curMove){
		int Result= 0;
		runningSheeps = curMove.getRunningSheeps();
		// Example: 4 running sheep, 1 dead and 1 avoided gives 2. A sheep that is both dead and
		// avoided is subtracted once.
		Result = runningSheeps.length;
		for(int i = 0; i < runningSheeps.length; i++){
			char tekChar = runningSheeps[i];
			String tekString = ""+tekChar;
			// A running sheep found anywhere in the hidden word makes the whole move count 0.
			if(HiddenWolfWord.indexOf(tekString)>=0){
		    	 Result = 0;
		    	 break;
		     } else {
		    	 //Eliminates the sheeps that were eaten before and are present in this move
		    	int sIndex = Arrays.binarySearch(deadSheeps,tekChar);
		    	//Eliminates sheeps avoided by random
		    	if(sIndex>=0 || SheepsAvoided.indexOf(""+tekChar)>=0) 
		    		{
		    		Result --;
		    		}
		     }			
		}
		return Result;
	}
	
	@Override public void SetBoard(Board board) {
		GameBoard = board;
	}
	
	/**
	 * Creates the array of the characters that are dead in this turn and sorts it
	 */
	private void SetDeadSheeps(){
		deadSheeps = new char[Log.Size()];
		for(int i = 0; i < Log.Size(); i++){
			Move curMove = Log.GetMove(i);
			// Only the first character of each move's dead sheep is kept. Sorting is needed for
			// the binarySearch calls.
			deadSheeps[i] = curMove.getDeadSheep().charAt(0);
		}
		//Sorting the array
		Arrays.sort(deadSheeps);
	}

}
