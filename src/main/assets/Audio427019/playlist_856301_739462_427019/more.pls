[playlist]
File1=encore.wav
Title1=Radio encore
File2=finale.wav
Title2=Radio finale
NumberOfEntries=2
